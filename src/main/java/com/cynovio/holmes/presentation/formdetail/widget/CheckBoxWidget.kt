/*
 * Rebuilds a vertical column of a label and one check box per option each time a model is bound.
 * The boxes are stored back on the CheckBoxWidgetModel, which then reads them to write the field.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One check box per option under the field label; the model keeps the boxes and writes the ticked
 * ones into the field.
 */
class CheckBoxWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FormWidget(context, attrs, defStyleAttr) {

    private val container = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }.also { addView(it) }

    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)
        // The column is cleared before the type check, so binding a model of another type leaves
        // the widget empty.
        container.removeAllViews()
        val checkBoxModel = model as? CheckBoxWidgetModel ?: return
        container.addView(TextView(context).apply { text = model.label })
        checkBoxModel.checkBoxes = checkBoxModel.options.orEmpty().map { option ->
            CheckBox(context).apply { text = option.value; isEnabled = !checkBoxModel.isDisabled }.also { container.addView(it) }
        }.toMutableList()
        // Saved selections load before the listeners are attached, so restoring them does not
        // write the field back.
        checkBoxModel.loadSelectedOptions()
        checkBoxModel.checkBoxes.forEach { it.setOnCheckedChangeListener { _, _ -> checkBoxModel.updateFieldValue() } }
    }
}
