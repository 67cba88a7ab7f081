/*
 * Validates an email field in two passes: first the inherited required and length checks, then a
 * second FieldFormatValidator result that turns format, length and required errors into string
 * resources.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.validator.FieldFormatValidator
import com.cynovio.holmes.validator.ValidationError
import com.cynovio.holmes.widget.Field

/**
 * View model of the [EmailWidget].
 */
class EmailWidgetModel(formField: Field, isEditable: Boolean, taskScreen: String) : EditableFormWidgetModel(formField, isEditable, taskScreen) {

    /**
     * Every instance returns the same class-based value from the companion object.
     */
    override fun hashCode(): Int = hashCode

    override fun validate(value: String?): String? {
        var error = super.validate(value)
        // The base validate maps a Format result to null, so format errors can only come from this
        // second pass.
        if (error == null) {
            error = when (FieldFormatValidator.isValid(type, value, isRequired, formField.metadata)) {
                is ValidationError.Format -> LocationAwareApplication.context.resources.getString(R.string.error_invalid_email_format)
                is ValidationError.Length -> LocationAwareApplication.context.resources.getString(R.string.error_invalid_length)
                is ValidationError.Required -> LocationAwareApplication.context.resources.getString(R.string.error_field_required)
                // A null result from the validator means the value passed.
                null -> null
            }
        }

        return error
    }

    companion object {

        /**
         * Computed once for the class and shared by all instances.
         */
        val hashCode = EmailWidgetModel::class.hashCode()
    }
}
