/*
 * Abstract base view for a single form field: it fills the parent's width and gets the form panel
 * background when it is constructed. bindModel first detaches from any previous model, then stores
 * the new one. It sizes and pads itself from the model's display and group-position flags,
 * subscribes to the model's event stream and finally asks the model to validate. Subclasses react
 * to events by overriding onFormWidgetEvent, and cleanUp should run before the view is discarded
 * so the model stops calling it.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.mvvm.HandlerKey
import com.cynovio.holmes.commons.extensions.mvvm.addHandler
import com.cynovio.holmes.commons.extensions.mvvm.removeHandler

abstract class FormWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    var formWidgetModel: FormWidgetModel? = null

    private var handlerKey: HandlerKey<FormWidgetEvent>? = null

    init {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )

        // Context.getDrawable(Int) exists only from Lollipop on, so older devices fall back to the
        // deprecated Resources.getDrawable.
        background = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getDrawable(R.drawable.form_panel_background)
        } else {
            @Suppress("DEPRECATION")
            context.resources.getDrawable(R.drawable.form_panel_background)
        }
    }

    open fun bindModel(model: FormWidgetModel) {
        // Removing the handler from the old model first keeps that model's events from still
        // reaching this view after rebinding.
        cleanUp()
        formWidgetModel = model

        val sidesMargin =
            context.resources.getDimension(R.dimen.form_widget_sides_margin)
                .toInt()
        val topBottomMargin =
            context.resources
                .getDimension(R.dimen.form_widget_top_bottom_margin)
                .toInt()
        // For a displayed widget, the first in a group gets the side margin as top padding and the
        // others get the top-bottom margin; a hidden widget gets 0.
        val topPadding =
            when {
                !model.isDisplayed -> 0
                model.isFirstInGroup -> sidesMargin
                else -> topBottomMargin
            }
        val bottomPadding =
            when {
                !model.isDisplayed -> 0
                model.isLastInGroup -> sidesMargin
                else -> topBottomMargin
            }

        // This gap is used only by the first branch below, so it appears above a group's first
        // widget.
        val topMargin =
            when {
                !model.isDisplayed -> 0
                else -> context.resources
                    .getDimension(R.dimen.form_group_gap_height)
                    .toInt()
            }

        when {
            // Only a group that isn't the first in its section gets the gap above it. Hidden
            // widgets get height 0 and no padding, so they collapse in place.
            model.isFirstInGroup && !model.isFirstInSection ->
                layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    if (model.isDisplayed) LayoutParams.WRAP_CONTENT else 0
                ).apply { this.topMargin = topMargin
                }
            else -> layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                if (model.isDisplayed) LayoutParams.WRAP_CONTENT else 0
            )
        }

        setPaddingRelative(sidesMargin, topPadding, sidesMargin, bottomPadding)

        // The handler is keyed by this view, which is the same key cleanUp passes to
        // removeHandler.
        formWidgetModel?.event?.let { event ->
            event.addHandler(this) { formWidgetEvent -> onFormWidgetEvent(formWidgetEvent) }
        }

        // Validation runs after the handler is registered, so any event it raises during
        // validation can reach onFormWidgetEvent.
        formWidgetModel?.performValidation()
    }

    /**
     * The default ignores every event, so a subclass only handles the events it cares about.
     */
    open fun onFormWidgetEvent(event: FormWidgetEvent) {
        // Can be overridden.
    }

    /**
     * This only unsubscribes; formWidgetModel stays set until the next bindModel replaces it.
     */
    open fun cleanUp() {
        formWidgetModel?.event?.let { event -> event.removeHandler(this) }
    }

    companion object
}
