/*
 * Model for plain text fields, adding nothing to EditableFormWidgetModel.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.widget.Field

class PlainTextWidgetModel(formField: Field, disabled: Boolean, taskScreen: String)
    : EditableFormWidgetModel(formField, disabled, taskScreen)
