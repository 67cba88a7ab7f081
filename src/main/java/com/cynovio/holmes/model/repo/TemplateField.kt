/*
 * Maps one row of the templateField table through ORMLite, keeping a template field's settings as
 * plain columns and its structured parts (formula, required and hidden rules, options, screen
 * settings, metadata) as JSON text columns. Each structured property has a getter that parses its
 * string column through GsonUtil when no object was assigned. objectToString does the reverse,
 * writing assigned objects into any string column that is still null. The object properties carry
 * no DatabaseField, so only the strings reach the database, and objectToString must run before a
 * save for assigned objects to be kept.
 */
package com.cynovio.holmes.model.repo

import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.model.FormFieldFormula
import com.cynovio.holmes.model.HiddenField
import com.cynovio.holmes.model.Metadata
import com.cynovio.holmes.model.RequiredField
import com.cynovio.holmes.model.TemplateFieldOption
import com.cynovio.holmes.model.TemplateFieldScreenSetting
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.google.common.reflect.TypeToken

@DatabaseTable(tableName = "templateField")
class TemplateField {
    @DatabaseField
    var fileCategory: String? = null
    @DatabaseField
    var exportOnView: Boolean = false
    @DatabaseField
    var exportOnExport: Boolean = false
    @DatabaseField
    var exportOnForm: Boolean = false
    @DatabaseField
    var exportOnTaskInfo: Boolean = false
    @DatabaseField
    var exportOnQueue: Boolean = false
    @DatabaseField
    var enableMultiReferenceData: Boolean = false

    /**
     * Gson skips transient fields under its default settings, so the owning template is left out
     * of JSON. ORMLite keeps only the template's id in the indexed templateId column and, without
     * auto-refresh, fills in just that id on load.
     */
    @Transient
    @DatabaseField(columnName = "templateId", foreign = true, index = true)
    var template: Template? = null

    @DatabaseField
    var fieldId: String? = null
        private set

    @DatabaseField
    var sequence: Int = 0
        private set

    @DatabaseField(id = true, index = true)
    var id: String? = null

    @DatabaseField
    var type: Int = 0
        private set

    @DatabaseField
    lateinit var label: String

    @DatabaseField
    var maxLength: Int = 0
        private set

    @DatabaseField
    var lockFieldType: Int = 0
        private set

    @DatabaseField
    var rounding: Int = 0
        private set

    @DatabaseField
    var decimalPlaces: Int = 0
        private set

    @DatabaseField
    var weight: Int = 0
        private set

    @DatabaseField
    var indicator: Int = 0
        private set

    @DatabaseField
    var value: String? = null
        private set

    /**
     * The column default is 0, which reads back as false.
     */
    @DatabaseField(defaultValue = "0")
    var otp: Boolean = false
        private set

    /**
     * The column name and the JSON key are both span2Columns, even though the Kotlin property has
     * an is prefix.
     */
    @DatabaseField(columnName = "span2Columns")
    @SerializedName("span2Columns")
    var isSpan2Columns: Boolean = false
        private set

    @DatabaseField
    var maxRenderSizeRatio: Float = 0.toFloat()
        private set

    @DatabaseField
    var helpText: String? = null

    /**
     * foreignAutoRefresh makes ORMLite load the whole TemplateFieldRefData row each time this
     * field is queried, not only its id.
     */
    @DatabaseField(columnName = "refDataId", foreign = true, foreignAutoRefresh = true)
    var refData: TemplateFieldRefData? = null

    /**
     * The column defaults to an empty string, and the formula getter treats empty text like null,
     * so no parse is attempted on it.
     */
    @Transient
    @DatabaseField(defaultValue = "")
    private var formulaString: String? = null

    @DatabaseField
    var requiredString: String? = null

    @DatabaseField
    var hiddenString: String? = null

    @Transient
    @DatabaseField(defaultValue = "")
    var metadataString: String? = null

    @DatabaseField
    var optionsString: String? = null

    @DatabaseField
    var mappedUserExtraFieldConfigId: String? = null

    /**
     * An assigned list is returned as is. Otherwise hiddenString is parsed, and the result is not
     * stored in the backing field, so every read parses again.
     */
    var hidden: List<HiddenField>? = null
        get() {
            val hidden = field
            return if (hidden == null && hiddenString != null) {
                GsonUtil.listFromJson(hiddenString, Array<HiddenField>::class.java)
            } else hidden
        }

    /**
     * Same rule as hidden: an assigned list wins, otherwise requiredString is parsed on each read.
     */
    var required: List<RequiredField>? = null
        get() {
            val required = field
            return if (required == null && requiredString != null) {
                GsonUtil.listFromJson(requiredString, Array<RequiredField>::class.java)
            } else required
        }

    /**
     * This is the only getter that also checks for empty text, which matches the empty default of
     * formulaString.
     */
    var formula: FormFieldFormula? = null
        get() {
            if (field == null && formulaString != null && formulaString!!.isNotEmpty()) {
                return GsonUtil.fromJson(formulaString, FormFieldFormula::class.java)
            }
            return field
        }

    var options: List<TemplateFieldOption>? = null
        get() {
            if (field == null && optionsString != null) {
                return GsonUtil.listFromJson(optionsString, Array<TemplateFieldOption>::class.java)
            }
            return field
        }

    /**
     * An empty list, not null, means unset here, so an assigned empty list still falls through to
     * parsing screenSettingsString.
     */
    var screenSettings: List<TemplateFieldScreenSetting> = emptyList()
        get() {
            if (field.isEmpty() && screenSettingsString != null) {
                return GsonUtil.listFromJson(screenSettingsString, Array<TemplateFieldScreenSetting>::class.java)
            }
            return field
        }

    @DatabaseField
    var screenSettingsString: String? = null

    /**
     * Defaults to 6 when the data gives no value; the explicit getter just returns the field.
     */
    @DatabaseField
    var columnSpan = 6
        get() = field

    var metadata: Metadata? = null
        get() {
            if (field == null && metadataString != null) {
                return GsonUtil.fromJson(metadataString, Metadata::class.java)
            }
            return field
        }

    // Stores the object values as JSON in their string columns when not yet set.
    fun objectToString() {
        // A string column that already holds text is never overwritten, so an object changed after
        // loading keeps its old JSON. Because the string is null at this point, the getter returns
        // the assigned object rather than parsing.
        if (formulaString == null && formula != null) {
            formulaString = GsonUtil.toJson(formula, FormFieldFormula::class.java)
        }

        if (requiredString == null && required != null) {
            // The TypeToken carries the generic List element type, so each element is serialized
            // as its declared class.
            val requiredListType = object : TypeToken<List<RequiredField>>() {
            }.type
            requiredString = GsonUtil.toJson(required, requiredListType)
        }

        if (hiddenString == null && hidden != null) {
            val hiddenListType = object : TypeToken<List<HiddenField>>() {
            }.type
            hiddenString = GsonUtil.toJson(hidden, hiddenListType)
        }

        if (metadataString == null && metadata != null) {
            metadataString = GsonUtil.toJson(metadata, Metadata::class.java)
        }

        if (optionsString == null && options != null) {
            val optionTypeToken = object : TypeToken<List<TemplateFieldOption>>() {
            }.type
            optionsString = GsonUtil.toJson(options, optionTypeToken)
        }
        // Emptiness counts as unset here, so an empty list writes nothing and screenSettingsString
        // stays null.
        if (screenSettingsString == null && !screenSettings.isEmpty()) {
            val optionTypeToken = object : TypeToken<List<TemplateFieldScreenSetting>>() {
            }.type
            screenSettingsString = GsonUtil.toJson(screenSettings, optionTypeToken)
        }
    }
}
