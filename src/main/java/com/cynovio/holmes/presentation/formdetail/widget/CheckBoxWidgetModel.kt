/*
 * Form widget model for a multi-select field that keeps the field's options and the CheckBox views
 * that show them. The stored value is a JSON list of the checked boxes' labels.
 * loadSelectedOptions reads it into the boxes and updateFieldValue writes it back from them, so
 * checkBoxes must be filled before either call.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.widget.CheckBox
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.model.repo.Option
import com.cynovio.holmes.widget.Field

class CheckBoxWidgetModel(field: Field,
                          required: Boolean,
                          taskScreen: String): EditableFormWidgetModel(field, required, taskScreen) {

    companion object {
        val hashCode = CheckBoxWidgetModel::class.hashCode()
    }

    var options: Collection<Option>? = null
    /**
     * Filled from outside this class; both methods below match boxes to stored names by their
     * displayed text.
     */
    var checkBoxes: MutableList<CheckBox>

    init {
        this.options = field.options
        this.checkBoxes = mutableListOf()
    }

    // All instances of this model type share the same hash code
    override fun hashCode(): Int = hashCode

    fun loadSelectedOptions() {
        val selectedOptions = GsonUtil.listFromJson(value, Array<String>::class.java)
        checkBoxes.forEach { checkBox ->
            checkBox.isChecked = selectedOptions.contains(checkBox.text.toString())
        }
    }

    fun updateFieldValue() {
        val selectedOptions = mutableListOf<String>()

        checkBoxes.forEach { checkBox ->
            val optionName = checkBox.text.toString()
            // Boxes that share a label each add the same name, so that name appears once per
            // checked box.
            if (checkBox.isChecked) {
                selectedOptions.add(optionName)
            }
        }

        // With no box checked the field value becomes null rather than an empty JSON list.
        setFormFieldValue(if (selectedOptions.isEmpty()) null else GsonUtil.toJson(selectedOptions))
    }
}
