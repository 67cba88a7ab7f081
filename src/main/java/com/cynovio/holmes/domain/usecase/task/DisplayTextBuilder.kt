/*
 * Builds display text for a task from the field ids listed in its service type. build reads the
 * JSON lists of field ids and separators, takes each field's value from the task's dispatch
 * address or its forms, and appends it through append; toString then returns the text. Each build
 * call appends to the same StringBuilder, so calling it twice repeats the text.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task

class DisplayTextBuilder(
        val task: Task,
        val serviceType: ServiceType) {

    private val builder = StringBuilder()

    /**
     * Empty values are skipped, and the first value gets no separator. Newline and space are
     * inserted as they are; any other separator is padded with spaces, so separators [" ", "/"]
     * with values X and Y give "X / Y".
     */
    private fun append(separator: String?, string: String?): DisplayTextBuilder {
        if (string.isNullOrEmpty()) return this
        val builderString = builder.toString()
        if (builderString.isEmpty()) {
            builder.append(string)
        } else when (separator) {
            STRING_SEPARATOR_NEWLINE -> builder.append(STRING_SEPARATOR_NEWLINE).append(string)
            STRING_SEPARATOR_SPACE -> builder.append(separator).append(string)
            else -> builder.append(" ").append(separator).append(" ").append(string)
        }
        return this
    }

    fun build(): DisplayTextBuilder {
        // Returns with no text when the ids string is null or empty or when GsonUtil yields null
        // for it.
        val displayRefFields =
                serviceType.taskDisplayReferenceFieldIdsString
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { GsonUtil.fromJson(it, Array<String>::class.java) }
                        ?: return this

        if (displayRefFields.isEmpty()) return this

        val forms = task.forms?.toList() ?: listOf()
        if (forms.isEmpty()) return this

        // Separators are indexed by field position; a field with no separator of its own is
        // joined with a space.
        val separators = GsonUtil.fromJson(serviceType.taskDisplayReferenceSeparatorsString, Array<String>::class.java)

        for (i in displayRefFields.indices) {
            val displayRefField = displayRefFields[i]
            val separator = separators?.getOrNull(i) ?: STRING_SEPARATOR_SPACE
            var value: String? = null
            if (ServiceType.DISPATCH_ADDRESS_FIELD_ID == displayRefField) {
                value = task.dispatchAddress?.let { it.toString() }
            } else {
                // Every form is visited; the last non-empty match wins.
                for (form in forms) {
                    val field = form.fields?.toList()
                            ?.find { it.fieldId == displayRefField }
                    val fieldValue = field?.value
                    // Address fields hold JSON, which is decoded to AddressEntity and shown
                    // through its toString.
                    if (fieldValue?.isNotEmpty() == true && field?.type == FieldType.ADDRESS.intValue) {
                        value = GsonUtil.fromJson(fieldValue, AddressEntity::class.java)?.toString()
                        continue
                    }
                    if (fieldValue?.isNotEmpty() == true) {
                        value = fieldValue
                    }
                }
            }
            // A field with no value adds nothing and its separator is dropped; the next value uses
            // its own separator.
            value?.let { append(separator, it) }
        }
        return this
    }

    override fun toString(): String {
        return builder.toString()
    }

    companion object {
        private const val STRING_SEPARATOR_NEWLINE = "\n"
        private const val STRING_SEPARATOR_SPACE = " "
        private val TAG = DisplayTextBuilder::class.java.simpleName
    }
}
