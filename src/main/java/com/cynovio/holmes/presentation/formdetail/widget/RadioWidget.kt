/*
 * Rebuilds a radio group each time a model is bound: a label plus one button per option. It fills
 * the model's radioButtons list in place and writes the checked button's text into the field.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

/**
 * One radio button per option under the field label; the checked option's text is the field value.
 */
class RadioWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FormWidget(context, attrs, defStyleAttr) {

    private val group = RadioGroup(context).also { addView(it) }

    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)
        // The previous listener is removed first, so removing and reloading buttons triggers no
        // field writes.
        group.setOnCheckedChangeListener(null)
        group.removeAllViews()
        val radioModel = model as? RadioWidgetModel ?: return
        // radioButtons is cast to a mutable list and refilled in place, so the model keeps the
        // same list object and sees the new buttons.
        val buttons = radioModel.radioButtons as MutableList<RadioButton>
        buttons.clear()
        group.addView(TextView(context).apply { text = model.label })
        // Each button gets a generated id, which the group needs in order to report which button
        // is checked.
        radioModel.options.orEmpty().forEach { option ->
            buttons.add(RadioButton(context).apply { id = View.generateViewId(); text = option.value; isEnabled = !radioModel.isDisabled }
                    .also { group.addView(it) })
        }
        radioModel.loadSelectedValue()
        // A lookup that finds no button writes nothing.
        group.setOnCheckedChangeListener { g, id -> g.findViewById<RadioButton>(id)?.let { radioModel.setFormFieldValue(it.text.toString()) } }
    }
}
