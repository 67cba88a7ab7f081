/*
 * Describes one reference-data lookup for a form field and carries it between Android components
 * as a Parcelable. It holds the referenced field name, an optional parent field and parent value
 * id, hint strings and a result limit. The primary constructor is for building a query in code,
 * and CREATOR rebuilds one through the Parcel constructor. writeToParcel and that constructor must
 * use the same field order.
 */
package com.cynovio.holmes.model

import android.os.Parcel
import android.os.Parcelable
import com.cynovio.holmes.commons.ui.widget.util.DelayAutoCompleteTextView
import com.cynovio.holmes.model.repo.FormField

class RefDataQuery : Parcelable {
    var parentField: String? = null
    lateinit var referenceField: String
        private set
    @get:JvmName("hasLinkField")
    var hasLinkField = false
    var hintList: MutableList<String> = ArrayList()
    var isClearChild = false
    var field: FormField
    var keyId: String? = null
    var parentValueId: String? = null
    /**
     * Defaults to the autocomplete widget's maximum result count, and can be overridden per query.
     */
    var limit = DelayAutoCompleteTextView.MAX_RESULTS

    constructor(referenceField: String, field: FormField) {
        this.referenceField = referenceField
        this.field = field
    }

    fun addHint(hint: String): RefDataQuery {
        // Empty hints are dropped, and it returns this so calls can be chained.
        if (hint.isNotEmpty()) hintList.add(hint)
        return this
    }

    /**
     * True only when parentField is neither null nor empty.
     */
    fun hasParentField(): Boolean = parentField.isNullOrEmpty().not()

    override fun toString(): String {
        return "[" +
                "label=" + field.label +
                ",parentField=" + parentField +
                ",referenceField=" + referenceField +
                ",parentValueId=" + parentValueId +
                ",searchString=" + field.value +
                ']'
    }

    override fun describeContents(): Int = 0

    /**
     * Every write here is matched by a read in the same order in the Parcel constructor, so any
     * added field needs a matching change in both places.
     */
    override fun writeToParcel(dest: Parcel, flag: Int) {
        dest.writeString(parentField)
        dest.writeString(referenceField)
        // Booleans are stored as a byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte((if (hasLinkField) 1 else 0).toByte())
        dest.writeStringList(hintList)
        dest.writeByte((if (isClearChild) 1 else 0).toByte())
        dest.writeString(keyId)
        dest.writeString(parentValueId)
        dest.writeInt(limit)
        dest.writeParcelable(field, flag)
    }

    constructor(parcel: Parcel) {
        parentField = parcel.readString()
        // If a null string is read, referenceField stays uninitialized and reading it later throws
        // UninitializedPropertyAccessException.
        parcel.readString()?.let {
            referenceField = it
        }
        hasLinkField = parcel.readByte().toInt() != 0
        // A null list leaves the default empty ArrayList in place.
        parcel.createStringArrayList()?.let {
            hintList = it
        }
        isClearChild = parcel.readByte().toInt() != 0
        keyId = parcel.readString()
        parentValueId = parcel.readString()
        limit = parcel.readInt()
        // The !! throws NullPointerException if no FormField was written.
        field = parcel.readParcelable<FormField>(FormField::class.java.classLoader)!!
    }

    companion object CREATOR : Parcelable.Creator<RefDataQuery> {
        override fun createFromParcel(parcel: Parcel): RefDataQuery = RefDataQuery(parcel)

        override fun newArray(size: Int): Array<RefDataQuery?> = arrayOfNulls(size)
    }
}
