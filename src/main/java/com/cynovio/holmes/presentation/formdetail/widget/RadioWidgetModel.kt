/*
 * Radio field model that exposes the field's options and syncs a list of radio buttons with the
 * field's stored value.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.widget.RadioButton

import com.cynovio.holmes.model.repo.Option
import com.cynovio.holmes.model.repo.FormField

class RadioWidgetModel(formField: FormField, disabled: Boolean, taskScreen: String)
    : EditableFormWidgetModel(formField, disabled, taskScreen) {
    companion object {
        val hashCode: Int = RadioWidgetModel::class.hashCode()
    }

    val radioButtons: List<RadioButton> = ArrayList()
    val options: Collection<Option>? = formField.options

    override fun hashCode(): Int = hashCode

    fun loadSelectedValue() {
        radioButtons.forEach {
            // A button is checked only when its label equals the value exactly. A null value
            // unchecks all buttons, and duplicate labels are all checked.
            it.isChecked = it.text.toString() == formField.value
        }
    }
}
