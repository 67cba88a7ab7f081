/*
 * Backs an address form field whose stored value is a JSON-serialized AddressEntity. The entity is
 * parsed once at construction. The widget then mutates it in place and calls updateFieldValue to
 * write it back as JSON. validate checks a JSON value for city and province and reports what is
 * missing as a JSON map.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.presentation.LocationAwareApplication

class AddressWidgetModel(formField: FormField, isEditable: Boolean, taskScreen: String)
    : EditableFormWidgetModel(formField, isEditable, taskScreen) {

    companion object {
        /**
         * Every instance returns this one class-level value from hashCode, so instances never
         * differ by hash.
         */
        val hashCode: Int = AddressWidgetModel::class.hashCode()
    }

    val address: AddressEntity

    /**
     * A parse exception is logged and, like a null result, falls back to an empty AddressEntity,
     * so address is never null.
     */
    init {
        val json: String? = this.value
        val entity: AddressEntity? = try {
            GsonUtil.fromJson(json, AddressEntity::class.java, null)
        } catch(e: Exception) {
            Logger.e(GsonUtil.javaClass.simpleName, "Error encountered on content conversion (fromJson): " + e)
            null
        }

        this.address = entity ?: AddressEntity()
    }

    override fun hashCode(): Int {
        return hashCode
    }

    override val formattedValue: String get() {
        return this.address.toString()
    }

    /**
     * A null or empty serialization leaves the stored value unchanged.
     */
    fun updateFieldValue() {
        val json = GsonUtil.toJson(address, AddressEntity::class.java)

        if (json != null && json.isNotEmpty())
            this.setFormFieldValue(json, true)
    }

    /**
     * Returns null when valid, and an optional field is always valid. Otherwise the result is a
     * JSON map of the missing parts: {"city":"X"} yields a map with only a "province" entry
     * holding the required-field message. Input that fails to parse marks both city and province.
     */
    override fun validate(value: String?): String? {
        if (!isRequired) return null

        val entity: AddressEntity? = try {
            GsonUtil.fromJson(value, AddressEntity::class.java, null)
        } catch(e: Exception) {
            Logger.e(GsonUtil.javaClass.simpleName, "Error encountered on content conversion (fromJson): " + e)
            null
        }

        val errors = mutableMapOf<String, String>()
        if (entity == null){
            errors["city"] = LocationAwareApplication.getContext().getString(R.string.error_field_required)
            errors["province"] = LocationAwareApplication.getContext().getString(R.string.error_field_required)
        }
        else{
            if (entity.city.isNullOrEmpty())
                errors["city"] = LocationAwareApplication.getContext().getString(R.string.error_field_required)

            if (entity.province.isNullOrEmpty())
                errors["province"] = LocationAwareApplication.getContext().getString(R.string.error_field_required)
        }

        return if (errors.isNotEmpty()) GsonUtil.toJson(errors, MutableMap::class.java) else null
    }
}
