/*
 * Turns the date text shown in the input into a Calendar and asks the view, through a
 * ShowDatePicker event, to open a picker set to that date. Every instance shares one hash code
 * taken from the class.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.widget.Field
import java.util.Calendar

class DatePickerWidgetModel(
        formField: Field,
        required: Boolean,
        taskScreen: String
) : DateWidgetModel(formField, required, taskScreen) {

    override fun hashCode(): Int = hashCode

    /**
     * A null or empty input keeps Calendar.getInstance(), so the picker opens on the current date
     * and time.
     */
    fun showDatePicker(input: String?) {

        val calendar = Calendar.getInstance()

        if (!input.isNullOrEmpty()) {
            calendar.time = DateTimeUtil.parseWebUiDateNoTimezone(input)
        }

        event.value = FormWidgetEvent.ShowDatePicker(calendar)
    }

    /*
    ------------------------------------------------------------------------------------------------
    Companion object
    ------------------------------------------------------------------------------------------------
     */

    companion object {

        val hashCode = DatePickerWidgetModel::class.hashCode()

    }
}
