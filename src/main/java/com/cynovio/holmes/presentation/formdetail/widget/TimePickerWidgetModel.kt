/*
 * An editable field model for a picked time. showTimePicker turns the stored text into a UTC
 * calendar and emits it as a ShowTimePicker event, and setWebTimeFormat turns the dialog's hour
 * and minute back into stored text.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.util.DateTimeUtil

import java.util.Calendar
import java.util.TimeZone

/**
 * A form field containing a time
 */
class TimePickerWidgetModel(formField: FormField, isStored: Boolean, taskScreen: String) :
        EditableFormWidgetModel(formField, isStored, taskScreen) {
    override fun hashCode(): Int {
        return hashCode
    }

    /**
     * Handle time picker change
     */
    fun setWebTimeFormat(hourOfDay: Int, minute: Int): String {
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("UTC")
        // Reset date
        calendar.timeInMillis = 0
        // Starting from epoch 0 in UTC, 14:30 gives a timeInMillis of 52,200,000, which is passed
        // on as 52,200 seconds.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)

        val timeString = DateTimeUtil.toTimeFormatFromSeconds(calendar.timeInMillis / 1000, true)
        setFormFieldValue(timeString, true)
        return timeString
    }

    /**
     * Shows a TimePicker dialog
     */
    fun showTimePicker(time: String?) {
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("UTC")
        // Reset date
        calendar.timeInMillis = 0

        // convert to millis if value is present
        if (time != null && time.isNotEmpty()) {
            calendar.timeInMillis = DateTimeUtil.toTimeInMilliseconds(time, true)
        }

        event.value = FormWidgetEvent.ShowTimePicker(calendar)
    }

    companion object {
        val hashCode = TimePickerWidgetModel::class.hashCode()
    }
}
