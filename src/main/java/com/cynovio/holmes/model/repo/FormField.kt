/*
 * Models a form field that ORMLite stores in the "field" table and that can also be passed through
 * an Android Parcel. Most structured properties (required, disabled and hidden screen lists,
 * metadata, reference data, formula and options) have a JSON string column behind them. Their
 * getters return an assigned object first and otherwise parse the string again on every read.
 * objectToString copies the structured values back into those columns, so it has to run before the
 * field is saved. The Parcel constructor and writeToParcel read and write the same sequence of
 * values.
 */
package com.cynovio.holmes.model.repo

import android.os.Parcel
import android.os.Parcelable
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.FormFieldFormula
import com.cynovio.holmes.model.Metadata
import com.cynovio.holmes.model.repo.Option
import com.cynovio.holmes.model.repo.refdata.FormFieldRefData
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.widget.Field
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable
import java.util.UUID
import com.google.common.reflect.TypeToken
import com.google.gson.annotations.SerializedName
import kotlin.jvm.Transient

@DatabaseTable(tableName = "field")
class FormField : Field, Serializable, Parcelable {
    @DatabaseField
    var fileCategory: String? = null
    @DatabaseField
    var templateId: String? = null
    @DatabaseField
    var templateInfoId: String? = null
    @DatabaseField
    var isDisable: Boolean = false
    @DatabaseField
    var fileKeepDuration: Int = 0
    @DatabaseField
    var filesValue: String? = null
    @DatabaseField
    var isSignature: Boolean = false
    @DatabaseField
    var hasDefaultValueFromFillIn: Boolean = false
    @DatabaseField
    var enableMultiReferenceData: Boolean = false

    /**
     * ORMLite assigns this local row key on insert. It is separate from id, which has a unique
     * constraint, and from objectId, which equals and hashCode use.
     */
    @DatabaseField(generatedId = true)
    var mobileFieldId: Int = 0
    @DatabaseField
    var sequence: Int = 0
    @DatabaseField
    override lateinit var label: String
    @DatabaseField
    override var type: Int = 0
    @DatabaseField
    override var weight: Int = 0
    // Falls back to parsing optionsString without caching the result
    override var options: Collection<Option>? = null
        get() {
            // An assigned collection always wins. If both the collection and optionsString are
            // null, the result is null.
            return field ?: optionsString?.let { GsonUtil.listFromJson(it, Array<Option>::class.java) }
        }
    @DatabaseField
    override var value: String? = null
    @DatabaseField
    override var mobileValue: String? = null
    /**
     * The private setter means that, inside this class, only objectToString assigns this column.
     */
    @DatabaseField
    @Transient
    var requiredString: String? = null
        private set
    @DatabaseField
    @Transient
    var disabledString: String? = null
        private set
    @DatabaseField
    @Transient
    var hiddenString: String? = null
    @DatabaseField
    override var maxLength: Int = 0
    /**
     * The column default makes rows stored without a value read back as visible.
     */
    @DatabaseField(defaultValue = "1")
    @Transient
    override var isVisible: Boolean = true
    @DatabaseField
    @Transient
    override var isUDF: Boolean = false
    @DatabaseField(columnName = "formId", foreign = true)
    @Transient
    override var form: Form? = null
    @DatabaseField
    var mappedUserExtraFieldConfigId: String? = null
    @DatabaseField
    var maxRenderSizeRatio: Float = 0.toFloat()
    @DatabaseField
    var objectId: String? = null
    /**
     * This has no column annotation and is not written to the Parcel, so it lives only in memory.
     */
    var formObjectId: String? = null
    @DatabaseField
    override var helpText: String? = null
    @DatabaseField
    var optionsString: String? = null
        private set
    @DatabaseField
    override var templateFieldId: String? = null
    /**
     * ORMLite loads the linked attachment together with this field, following up to three levels
     * of nested foreign objects.
     */
    @DatabaseField(columnName = "attachmentId", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    var attachment: TaskAttachment? = null

    /**
     * The parsed array holds screen names used by isRequired. For example, requiredString
     * ["s1","s2"] makes isRequired("s2") true and isRequired("s3") false.
     */
    var required: Array<String>? = null
        get() {
            return field ?: requiredString?.let { GsonUtil.toStringArray(it) }
        }
    var disabled: Array<String>? = null
        get() {
            return field ?: disabledString?.let { GsonUtil.toStringArray(it) }
        }
    var hidden: Array<String>? = null
        get() {
            return field ?: hiddenString?.let { GsonUtil.toStringArray(it) }
        }

    override var metadata: Metadata? = null
        get() {
            // A parse failure is logged and returns null. The metadata-based flags further down
            // then read as false.
            if (field == null && metadataString != null) {
                return try {
                    GsonUtil.fromJson(metadataString, Metadata::class.java, null)
                } catch (e: Exception) {
                    Logger.e(GsonUtil.javaClass.simpleName, "Error encountered on content conversion (fromJson): $e")
                    null
                }
            }
            return field
        }

    @DatabaseField
    @Transient
    override var error: String? = null

    @DatabaseField(defaultValue = "")
    @Transient
    override var metadataString: String? = null
    @DatabaseField(defaultValue = "")
    @Transient
    override var formulaString: String? = null

    @DatabaseField(columnName = "span2Columns")
    @SerializedName("span2Columns")
    override var isSpan2Columns: Boolean = false
    @DatabaseField
    override var indicator: Int = 0
    @DatabaseField
    override var decimalPlaces: Int = 0
    @DatabaseField
    override var rounding: Int = 0
    @DatabaseField(defaultValue = "")
    @Transient
    override var refDataValueString: String? = null
    @DatabaseField(defaultValue = "")
    @Transient
    var refDataString: String? = ""
    @DatabaseField
    override var otp: Boolean = false
    @DatabaseField(defaultValue = "")
    override var fieldId: String? = null
    /**
     * New instances start with a span of 6. The value is persisted and also travels through the
     * Parcel.
     */
    @DatabaseField
    override var columnSpan: Int = 6

    @DatabaseField
    var lockFieldType: Int = 0

    @DatabaseField
    @Transient
    override var isFieldMissing: Boolean = false

    @Transient
    override var isDirty: Boolean = false

    @DatabaseField(unique = true)
    override var id: String? = null

    override var refData: TemplateFieldRefData? = null
        get() {
            // A null, empty or whitespace-only string yields null without being parsed. metadata
            // and formula only check for null.
            if (field == null && refDataString != null && refDataString!!.trim { it <= ' ' }.isNotEmpty()) {
                return try {
                    GsonUtil.fromJson(refDataString, TemplateFieldRefData::class.java, null)
                } catch (e: Exception) {
                    Logger.e(GsonUtil.javaClass.simpleName, "Error encountered on content conversion (fromJson): $e")
                    null
                }
            }
            return field
        }
        set(refData) {
            // The string is kept in step with the object. Assigning null also clears
            // refDataString, so the getter cannot parse stale JSON again.
            field = refData
            refDataString = if (refData != null) GsonUtil.toJson(refData, TemplateFieldRefData::class.java) else null
        }

    override var formula: FormFieldFormula? = null
        get() {
            // This property has no custom setter, so formulaString changes only in objectToString
            // or when read from a Parcel.
            if (field == null && formulaString != null) {
                return try {
                    GsonUtil.fromJson(formulaString, FormFieldFormula::class.java, null)
                } catch (e: Exception) {
                    Logger.e(GsonUtil.javaClass.simpleName, "Error encountered on content conversion (fromJson): $e")
                    null
                }
            }
            return field
        }

    override var refDataValue: FormFieldRefData? = null
        get() {
            // This uses the same blank-string guard as refData, and a failed parse is logged and
            // gives null.
            if (field == null && refDataValueString != null && refDataValueString!!.trim { it <= ' ' }.isNotEmpty()) {
                return try {
                    GsonUtil.fromJson(refDataValueString, FormFieldRefData::class.java, null)
                } catch (e: Exception) {
                    Logger.e(GsonUtil.javaClass.simpleName, "Error encountered on content conversion (fromJson): $e")
                    null
                }
            }
            return field
        }
        set(refDataValue) {
            field = refDataValue
            refDataValueString = if (refDataValue != null) GsonUtil.toJson(refDataValue, FormFieldRefData::class.java) else null
        }

    /**
     * A read-only alias for objectId.
     */
    val scopeId: String?
        get() = objectId

    constructor()

    /**
     * The values must be read in exactly the order writeToParcel writes them; adding a value means
     * changing both methods. options, mobileValue, refDataValueString, the visibility flags and
     * the database links are not carried.
     */
    constructor(parcel: Parcel) {
        maxRenderSizeRatio = parcel.readFloat()
        id = parcel.readString()
        helpText = parcel.readString()
        // label is set only when the string is non-null. Otherwise it stays uninitialized, and
        // reading it, for example through toString, throws.
        parcel.readString()?.let { label = it }
        optionsString = parcel.readString()
        // These assign the backing arrays directly, so the related string columns stay null until
        // objectToString fills them.
        required = parcel.createStringArray()
        disabled = parcel.createStringArray()
        hidden = parcel.createStringArray()
        sequence = parcel.readInt()
        type = parcel.readInt()
        value = parcel.readString()
        isSpan2Columns = parcel.readByte() != 0.toByte()
        templateFieldId = parcel.readString()
        fieldId = parcel.readString()
        lockFieldType = parcel.readInt()
        indicator = parcel.readInt()
        weight = parcel.readInt()
        decimalPlaces = parcel.readInt()
        rounding = parcel.readInt()
        refDataString = parcel.readString()
        error = parcel.readString()
        // writeToParcel only writes 0 or 1, so this comparison and the "!= 0" check used for
        // span2Columns give the same result.
        otp = parcel.readByte() == 1.toByte()
        metadataString = parcel.readString()
        columnSpan = parcel.readInt()
        formulaString = parcel.readString()
    }

    /**
     * Identity depends only on objectId. Two fields that both have a null objectId are equal, and
     * a subclass instance is never equal because the runtime classes must match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other?.javaClass != javaClass)
            return false

        other as FormField
        if (objectId != other.objectId) return false

        return true
    }

    override fun hashCode(): Int {
        // This stays consistent with equals: a null objectId hashes to 0.
        return objectId?.hashCode() ?: 0
    }

    val isDummy: Boolean
        get() = templateFieldId.isNullOrEmpty()

    override fun hasError(): Boolean {
        return !error.isNullOrEmpty()
    }

    /**
     * Both values are trimmed, and a null value counts as empty. The check applies only if the
     * field is required for the given screen and, depending on type, both values are unset.
     * Example: a text field required on "s" with value "  " and mobileValue null returns true.
     */
    fun isEmptyAndRequired(taskScreenUrl: String): Boolean {
        val value = value?.trim { it <= ' ' } ?: ""
        val mobileValue = mobileValue?.trim { it <= ' ' } ?: ""
        if (type == FieldType.ADDRESS.intValue) {
            // Only value is parsed for addresses; mobileValue is ignored. Bad JSON gives null, and
            // AddressEntity.isValid then decides.
            val addressEntity: AddressEntity? = try {
                GsonUtil.fromJson(value, AddressEntity::class.java, null)
            } catch (e: Exception) {
                Logger.e(GsonUtil.javaClass.simpleName, "Error encountered on content conversion (fromJson): $e")
                null
            }
            return isRequired(taskScreenUrl) && !AddressEntity.isValid(addressEntity)
        } else if (type == FieldType.DATETIME.intValue) {
            return isRequired(taskScreenUrl) && DateTimeUtil.isUnsetDateTime(value) && DateTimeUtil.isUnsetDateTime(mobileValue)
        } else if (type == FieldType.TIME.intValue) {
            return isRequired(taskScreenUrl) && DateTimeUtil.isUnsetTime(value)&& DateTimeUtil.isUnsetTime(mobileValue)
        } else if (type == FieldType.DATE.intValue) {
            return isRequired(taskScreenUrl) && DateTimeUtil.isUnsetDate(value)&& DateTimeUtil.isUnsetDate(mobileValue)
        } else {
            // Any type not matched above needs both trimmed strings to be empty.
            return isRequired(taskScreenUrl) && value.isEmpty()&& mobileValue.isEmpty()
        }
    }

    override val hasRefData: Boolean
        get() = this.refData != null

    override fun isDisabled(screen: String): Boolean {
        // The screen must match an entry exactly. A missing list means the field is not disabled.
        return this.disabled?.asList()?.contains(screen)?: false
    }

    override fun isHidden(screen: String): Boolean {
        return this.hidden?.asList()?.contains(screen)?: false
    }

    override fun isRequired(screen: String): Boolean {
        return required?.asList()?.contains(screen)?: false
    }

    /**
     * This is false when metadata is absent, fails to parse, or leaves the flag null.
     */
    override val isNowOnlyEnabled: Boolean
        get() = this.metadata?.nowOnly?: false

    override val isTodayOnlyEnabled: Boolean
        get() = this.metadata?.todayOnly?: false

    override fun shouldRetainOriginalImage(): Boolean {
        return this.metadata?.retainOriginalImage?: false
    }

    /**
     * The required, disabled, hidden and metadata columns are filled only while they are still
     * null, so an existing string is kept. Both reference-data strings are always rebuilt, and a
     * null object clears its string. Options are written whenever the getter returns a collection,
     * which includes one parsed from optionsString. Formula is written only when present, and a
     * null JSON result is stored as "".
     */
    fun objectToString() {
        if (requiredString == null && required != null) {
            requiredString = GsonUtil.toJson(required)
        }
        if (disabledString == null && disabled != null) {
            disabledString = GsonUtil.toJson(disabled)
        }
        if (hiddenString == null && hidden != null) {
            hiddenString = GsonUtil.toJson(hidden)
        }
        if (metadataString == null && metadata != null) {
            metadataString = GsonUtil.toJson(metadata, Metadata::class.java)
        }
        refDataValueString = refDataValue?.let { GsonUtil.toJson(it, FormFieldRefData::class.java) }
        refDataString = refData?.let { GsonUtil.toJson(it, TemplateFieldRefData::class.java) }
        if (options != null) {
            // The anonymous subclass captures the generic type List<Option>, so Gson serializes
            // the collection with element type information.
            val optionTypeToken = object : TypeToken<List<Option>>() {}
            optionsString = GsonUtil.gson.toJson(options, optionTypeToken.type)
        }
        formula?.let {
            formulaString = GsonUtil.toJson(it, FormFieldFormula::class.java) ?: ""
        }
    }

    override fun toString(): String {
        // For example, label "Name" with value "Ann" gives "Name:Ann", and with a null value it
        // gives "Name".
        return if (value != null) {
            "$label:$value"
        } else label
    }

    /**
     * The order here must match the Parcel constructor. Booleans are written as single bytes, 1
     * for true and 0 for false.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(maxRenderSizeRatio)
        parcel.writeString(id)
        parcel.writeString(helpText)
        parcel.writeString(label)
        parcel.writeString(optionsString)
        parcel.writeStringArray(required)
        parcel.writeStringArray(disabled)
        parcel.writeStringArray(hidden)
        parcel.writeInt(sequence)
        parcel.writeInt(type)
        parcel.writeString(value)
        parcel.writeByte(if (isSpan2Columns) 1.toByte() else 0.toByte())
        parcel.writeString(templateFieldId)
        parcel.writeString(fieldId)
        parcel.writeInt(lockFieldType)
        parcel.writeInt(indicator)
        parcel.writeInt(weight)
        parcel.writeInt(decimalPlaces)
        parcel.writeInt(rounding)
        parcel.writeString(refDataString)
        parcel.writeString(error)
        parcel.writeByte(if (otp) 1.toByte() else 0.toByte())
        parcel.writeString(metadataString)
        parcel.writeInt(columnSpan)
        parcel.writeString(formulaString)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android uses to
     * rebuild Parcelables.
     */
    companion object CREATOR : Parcelable.Creator<FormField> {

        /**
         * Returns a new random UUID string on each call. Nothing in this class assigns it to
         * objectId.
         */
        fun newObjectId() = UUID.randomUUID().toString()

        override fun createFromParcel(parcel: Parcel): FormField {
            return FormField(parcel)
        }

        override fun newArray(size: Int): Array<FormField?> {
            // Android expects an array of the requested size filled with nulls here.
            return arrayOfNulls(size)
        }

    }
}
