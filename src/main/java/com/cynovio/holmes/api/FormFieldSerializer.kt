/*
 * Gson serializer that builds a form field's JSON object by hand, deciding for each property
 * whether a null value is left out or written as JSON null. Every value goes through the
 * serialization context, so nested types such as options, attachment or metadata use the adapters
 * registered on the same Gson instance. The parent form is written only as its objectId, never as
 * a nested object.
 */
package com.cynovio.holmes.api

import com.cynovio.holmes.model.repo.FormField
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class FormFieldSerializer : JsonSerializer<FormField> {

    override fun serialize(formField: FormField,
                  type: Type,
                  jsonSerializationContext: JsonSerializationContext): JsonElement {
        val jsonObject = JsonObject()
        // Optional properties like this one are added only when non-null, so the key is missing
        // from the output rather than present as null. For example, a field with no required flag
        // produces no "required" key.
        if (formField.required != null) {
            jsonObject.add("required", jsonSerializationContext.serialize(formField.required)
                ?: JsonNull.INSTANCE)
        }
        if (formField.disabled != null) {
            jsonObject.add("disabled", jsonSerializationContext.serialize(formField.disabled)
                ?: JsonNull.INSTANCE)
        }
        if (formField.attachment != null) {
            jsonObject.add("attachment", jsonSerializationContext.serialize(formField.attachment)
                ?: JsonNull.INSTANCE)
        }
        if (formField.options != null) {
            jsonObject.add("options", jsonSerializationContext.serialize(formField.options)
                ?: JsonNull.INSTANCE)
        }
        if (formField.id != null) {
            jsonObject.add("id", jsonSerializationContext.serialize(formField.id)
                ?: JsonNull.INSTANCE)
        }
        if (formField.helpText != null) {
            jsonObject.add("helpText", jsonSerializationContext.serialize(formField.helpText)
                ?: JsonNull.INSTANCE)
        }
        // label, templateFieldId and every property from type onward are always written. When the
        // value is null the key still appears, holding JSON null through the JsonNull fallback.
        jsonObject.add("label", jsonSerializationContext.serialize(formField.label)
            ?: JsonNull.INSTANCE)
        if (formField.value != null) {
            jsonObject.add("value", jsonSerializationContext.serialize(formField.value)
                ?: JsonNull.INSTANCE)
        }
        jsonObject.add("templateFieldId", jsonSerializationContext.serialize(formField.templateFieldId)
            ?: JsonNull.INSTANCE)
        if (formField.mobileValue != null) {
            jsonObject.add("mobileValue", jsonSerializationContext.serialize(formField.mobileValue)
                ?: JsonNull.INSTANCE)
        }
        if (formField.fieldId != null) {
            jsonObject.add("fieldId", jsonSerializationContext.serialize(formField.fieldId)
                ?: JsonNull.INSTANCE)
        }
        if (formField.formula != null) {
            jsonObject.add("formula", jsonSerializationContext.serialize(formField.formula)
                ?: JsonNull.INSTANCE)
        }
        if (formField.refDataValue != null) {
            jsonObject.add("refDataValue", jsonSerializationContext.serialize(formField.refDataValue)
                ?: JsonNull.INSTANCE)
        }
        if (formField.metadata != null) {
            jsonObject.add("metadata", jsonSerializationContext.serialize(formField.metadata)
                ?: JsonNull.INSTANCE)
        }
        jsonObject.add("type", jsonSerializationContext.serialize(formField.type)
            ?: JsonNull.INSTANCE)
        // The JSON key is span2Columns even though the property is isSpan2Columns.
        jsonObject.add("span2Columns", jsonSerializationContext.serialize(formField.isSpan2Columns)
            ?: JsonNull.INSTANCE)
        jsonObject.add("sequence", jsonSerializationContext.serialize(formField.sequence)
            ?: JsonNull.INSTANCE)
        jsonObject.add("lockFieldType", jsonSerializationContext.serialize(formField.lockFieldType)
            ?: JsonNull.INSTANCE)
        jsonObject.add("indicator", jsonSerializationContext.serialize(formField.indicator)
            ?: JsonNull.INSTANCE)
        jsonObject.add("decimalPlaces", jsonSerializationContext.serialize(formField.decimalPlaces)
            ?: JsonNull.INSTANCE)
        jsonObject.add("maxRenderSizeRatio", jsonSerializationContext.serialize(formField.maxRenderSizeRatio)
            ?: JsonNull.INSTANCE)
        jsonObject.add("weight", jsonSerializationContext.serialize(formField.weight)
            ?: JsonNull.INSTANCE)
        jsonObject.add("otp", jsonSerializationContext.serialize(formField.otp)
            ?: JsonNull.INSTANCE)
        jsonObject.add("columnSpan", jsonSerializationContext.serialize(formField.columnSpan)
            ?: JsonNull.INSTANCE)
        jsonObject.add("objectId", jsonSerializationContext.serialize(formField.objectId)
            ?: JsonNull.INSTANCE)
        // The safe call turns a missing form into null, so formObjectId becomes JSON null instead
        // of throwing. When a form is present, only its objectId is emitted.
        jsonObject.add("formObjectId", jsonSerializationContext.serialize(formField.form?.objectId)
            ?: JsonNull.INSTANCE)
        jsonObject.add("mobileFieldId", jsonSerializationContext.serialize(formField.mobileFieldId)
            ?: JsonNull.INSTANCE)
        // JsonObject keeps insertion order, so the keys appear in the output in the order of the
        // add calls above.
        return jsonObject
    }
}
