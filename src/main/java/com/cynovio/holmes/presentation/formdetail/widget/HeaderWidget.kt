/*
 * Renders a form header: it shows the label and, for repeatable headers that are not disabled, add
 * and delete icons that forward clicks to the bound HeaderWidgetModel. The widget also subscribes
 * to the model's event stream. A delete click makes the model emit ShowDeleteConfirmation, which
 * opens a yes/no dialog here, and the dialog buttons call back into the model to confirm or
 * cancel. cleanUp undoes the binding by detaching click listeners, dismissing any open dialog and
 * removing the event handler.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.mvvm.HandlerKey
import com.cynovio.holmes.commons.extensions.mvvm.addHandler
import com.cynovio.holmes.commons.extensions.mvvm.removeHandler
import com.cynovio.holmes.commons.ui.widget.extensions.view.displayed
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate

class HeaderWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : FormWidget(context, attrs, defStyleAttr) {

    /**
     * Null when the bound model is not a HeaderWidgetModel, so every use goes through a safe call.
     */
    private val headerWidgetModel
        get() = formWidgetModel as? HeaderWidgetModel

    /**
     * Looked up on each access rather than cached.
     */
    private val addHeaderImageView
        get() = findViewById<ImageView>(R.id.image_add_header_section)

    private val deleteHeaderImageView
        get() = findViewById<ImageView>(R.id.image_delete_header_section)

    private var eventHandlerKey: HandlerKey<FormWidgetEvent>? = null
    /**
     * Holds the open confirmation dialog so that closeDeleteConfirmation and cleanUp can dismiss
     * it; null when none is showing.
     */
    private var currentDialog: AlertDialog? = null

    init {
        context.inflate(R.layout.widget_form_header, this, true)
    }

    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)

        // Other model types get only the base binding and no event handler.
        if (model !is HeaderWidgetModel) {
            return
        }

        findViewById<TextView>(R.id.field_header_text).text = model.label

        // Registered with this widget as the owner key; cleanUp removes it with
        // removeHandler(this).
        headerWidgetModel?.let { it.event?.addHandler(this, ::handleWidgetEvent) }

        // A null isRepeatable counts as not repeatable, so a header with isRepeatable = null and
        // not disabled still hides both icons; a disabled header hides them even when repeatable.
        if (headerWidgetModel?.isRepeatable != true || ((headerWidgetModel?.isDisabled == true))) {
            addHeaderImageView.displayed = false
            deleteHeaderImageView.displayed = false
            return
        }

        addHeaderImageView?.displayed = true
        addHeaderImageView.setOnClickListener {
            model.copyHeaderClicked()
        }

        deleteHeaderImageView.displayed = true
        deleteHeaderImageView?.setOnClickListener {
            headerWidgetModel?.deleteHeaderClicked()
        }

    }

    override fun cleanUp() {
        setOnClickListener(null)
        currentDialog?.dismiss()
        currentDialog = null
        addHeaderImageView?.setOnClickListener(null)
        deleteHeaderImageView?.setOnClickListener(null)
        headerWidgetModel?.let { it.event?.removeHandler(this) }
        super.cleanUp()
    }

    /**
     * Only the two dialog events are acted on here; any other event type is ignored by this
     * widget.
     */
    private fun handleWidgetEvent(event: FormWidgetEvent) {
        if (event is FormWidgetEvent.ShowDeleteConfirmation) {
            showDeleteConfirmation()
        } else if (event is FormWidgetEvent.CloseDeleteConfirmation) {
            closeDeleteConfirmation()
        }
    }

    private fun showDeleteConfirmation() {
        val builder = AlertDialog.Builder(context).apply {
            setTitle(formWidgetModel?.label)
            setMessage(context.getString(R.string.confirm_delete_header_section))
            // "No" makes the model emit CloseDeleteConfirmation, which comes back through
            // handleWidgetEvent to clear currentDialog.
            setNegativeButton(context.getString(R.string.dialog_no)) { _, _ ->
                headerWidgetModel?.deleteHeaderCancelled()
            }
            setPositiveButton(context.getString(R.string.dialog_yes)) { _, _ ->
                headerWidgetModel?.deleteHeaderConfirmed()
            }
        }
        currentDialog = builder.create()
        // The dialog is created and stored even when the widget is not on screen, but it is shown
        // only when isShown is true.
        if (isShown) currentDialog?.show()
    }

    private fun closeDeleteConfirmation() {
        currentDialog?.dismiss()
        currentDialog = null
    }

}
