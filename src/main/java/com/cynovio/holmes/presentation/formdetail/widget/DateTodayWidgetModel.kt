/*
 * Model for the date-today widget that adds one call: it stamps the current date into the field
 * and returns the date for display.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.widget.Field

import java.util.Calendar

class DateTodayWidgetModel(formField: Field, disabled: Boolean, taskScreen: String) :
    DateWidgetModel(formField, disabled, taskScreen) {

    /**
     * Every instance returns the same hash, which is computed once from the class object.
     */
    override fun hashCode() = Companion.hashCode

    fun setDayToday(): String {
        val calendar = Calendar.getInstance()
        val date = calendar.time
        // The field stores the database format, while the caller gets this display format.
        val newDateString = DateTimeUtil.toWebUiFormatNoTimezone(date)

        // Set the day today into the form field
        setFormFieldValue(date)

        return newDateString
    }

    companion object {
        val hashCode = DateTodayWidgetModel::class.hashCode()
    }
}
