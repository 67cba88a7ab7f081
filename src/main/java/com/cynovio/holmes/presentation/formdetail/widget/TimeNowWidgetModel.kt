/*
 * An editable field model whose setTimeNow formats the current moment with
 * MOBILE_UI_TIME_FORMATTER, stores it as the field value and returns the same string for display.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.util.DateTimeUtil

import java.util.Date

/**
 * Corresponds to the mobile time format
 */
class TimeNowWidgetModel(formField: FormField, isStored: Boolean, taskScreen: String) : EditableFormWidgetModel (formField, isStored, taskScreen) {
    override fun hashCode(): Int {
        return hashCode
    }

    fun setTimeNow() : String {
        val timeNow = DateTimeUtil.MOBILE_UI_TIME_FORMATTER.format(Date())
        setFormFieldValue(timeNow, true)
        return timeNow
    }

    companion object {
        /**
         * This value is shared by every instance, so all TimeNowWidgetModels report one hash code.
         */
        val hashCode = TimeNowWidgetModel::class.hashCode()
    }
}
