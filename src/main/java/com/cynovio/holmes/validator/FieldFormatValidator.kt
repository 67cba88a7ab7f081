/*
 * Checks a field's text against its type. The four-argument isValid returns the first failure as a
 * ValidationError: first required, then format for contact numbers and emails, then length from
 * metadata. It returns null when all checks pass. The two-argument isValid gives a plain yes or
 * no, uses the stricter 10-to-13-digit phone pattern and rejects blank input.
 */
package com.cynovio.holmes.validator

import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.Metadata
import java.util.regex.Pattern

object FieldFormatValidator {
    private const val EMAIL_PATTERN_TEMPLATE = "^[_A-Za-z0-9-+\\+]+(\\.[_A-Za-z0-9-+]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
    private const val PHONE_NUMBER_TEMPLATE = "^\\+?[0-9]{10,13}$"
    private val EMAIL_PATTERN = Pattern.compile(EMAIL_PATTERN_TEMPLATE)
    private val PHONE_NUMBER_PATTERN = Pattern.compile(PHONE_NUMBER_TEMPLATE)
    private val contactNoPattern = Pattern.compile("\\+?[0-9]*")
    private val FIELD_WITH_LENGTH_VALIDATION = listOf(
            FieldType.CONTACTNO,
            FieldType.RANDOMCODEGENERATOR,
            FieldType.PARAGRAPH,
            FieldType.TEXT
    )

    private fun matchPattern(pattern: Pattern, value: String?, required: Boolean? = null): Boolean {
        // A null value passes here, because emptiness is handled by isValid's required step. For
        // non-null values, required must be non-null; when it is false, a blank value also passes.
        if (value == null) return true

        val matcher = pattern.matcher(value)
        @Suppress("IfThenToElvis")
        return if (required!!) matcher.matches()
        else {
            matcher.matches() || value.isBlank()
        }
    }

    private fun matchPattern(pattern: Pattern, value: String?): Boolean {
        @Suppress("VariableNeverRead", "UnusedAssignment")
        var result = false
        result = if (value != null && !value.isBlank()) {
            pattern.matcher(value).matches()
        } else {
            false
        }
        return result
    }

    fun isValid(
		typeValue: Int,
        value: String?,
        required: Boolean?,
        metadata: Metadata? = null
    ): ValidationError? {
        if (required == true && (value == null || value.isEmpty())) return ValidationError.Required

        val maxLength = metadata?.maxLength ?: Int.MAX_VALUE
        val minLength = metadata?.minLength ?: 0
        // For contact numbers the plus sign is not counted, so "+911234567890" has length 12.
        val valueLength = if (typeValue == FieldType.CONTACTNO.intValue) {
            value?.replace("+", "")?.length
        } else {
            value?.length
        }

        val pattern = when (typeValue) {
            FieldType.CONTACTNO.intValue -> contactNoPattern
            FieldType.EMAIL.intValue -> EMAIL_PATTERN
            else -> null
        }

        pattern?.let {
            if (!matchPattern(it, value, required)) return ValidationError.Format
        }

        // Only the listed types with non-empty text get a length check. For example, TEXT "abcdef"
        // with maxLength 5 gives Length, and without metadata there is no upper limit.
        if (FIELD_WITH_LENGTH_VALIDATION.map { it.intValue }.contains(typeValue) &&
                value != null &&
                value.isNotEmpty() &&
                valueLength != null &&
                (valueLength < minLength ||
                        valueLength > maxLength)) return ValidationError.Length

        return null
    }

    fun isValid(typeValue: Int, value: String?): Boolean = when (typeValue) {
            FieldType.CONTACTNO.intValue -> matchPattern(PHONE_NUMBER_PATTERN, value)
            FieldType.EMAIL.intValue -> matchPattern(EMAIL_PATTERN, value)
            else -> true
        }
}
