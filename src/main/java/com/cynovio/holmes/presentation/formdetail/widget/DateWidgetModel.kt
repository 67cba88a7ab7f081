/*
 * Date form model that turns a Date into the database string format before it stores the value
 * through the editable model.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.widget.Field

import java.util.Date

open class DateWidgetModel(formField: Field, disabled: Boolean, taskScreen: String) :
    EditableFormWidgetModel(formField, disabled, taskScreen) {

    fun setFormFieldValue(date: Date) {
        super.setFormFieldValue(DateTimeUtil.toWebDBFormatNoTimezone(date), true, false)
    }
}
