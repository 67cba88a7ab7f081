/*
 * Form widget model for a contact number field that turns validation results into user-facing
 * messages and builds the input filter from the field's metadata. validate maps each
 * ValidationError kind from FieldFormatValidator to a string resource and fills the length message
 * with the metadata's min and max. filters caps input at the metadata's maxLength, or at
 * DEFAULT_MAX_LENGTH when none is set.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.commons.extensions.string.namedFormat
import com.cynovio.holmes.commons.ui.util.MobileNumberInputFilter
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.R
import com.cynovio.holmes.validator.FieldFormatValidator
import com.cynovio.holmes.validator.ValidationError
import com.cynovio.holmes.widget.Field

class ContactNumberWidgetModel(formField: Field,
                               required: Boolean,
                               taskScreen: String): EditableFormWidgetModel(formField, required, taskScreen) {
    companion object {
        val hashCode = ContactNumberWidgetModel::class.hashCode()
        /**
         * Used when the field has no metadata or its metadata has no maxLength.
         */
        val DEFAULT_MAX_LENGTH = 8000
    }

    // All instances of this model type share the same hash code
    override fun hashCode(): Int = hashCode

    override fun validate(value: String?): String? {
        val metadata = formField.metadata
        // The when is used as a value and so must cover every result, so a new ValidationError
        // subtype needs its own branch here.
        val error = when (FieldFormatValidator.isValid(type, value, isRequired, formField.metadata)) {
            is ValidationError.Format -> LocationAwareApplication.context.resources.getString(R.string.error_invalid_mobile_format)
            is ValidationError.Length -> {
                val format = LocationAwareApplication.context.resources.getString(R.string.error_invalid_length)
                // For example, minLength 3 and maxLength 10 are passed as min 3 and max 10.
                format.namedFormat("min" to metadata?.minLength, "max" to metadata?.maxLength)
            }
            is ValidationError.Required -> LocationAwareApplication.context.resources.getString(R.string.error_field_required)
            null -> null
        }

        return error
    }

    val filters: Array<MobileNumberInputFilter> get() {
        val metadata= formField.metadata
        // For example, metadata with maxLength 12 gives a filter built with 12, while absent
        // metadata gives 8000.
        val maxLength = metadata?.maxLength ?: DEFAULT_MAX_LENGTH
        return arrayOf(MobileNumberInputFilter(maxLength))
    }
}
