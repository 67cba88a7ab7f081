package com.cynovio.holmes.commons.ui.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A `model` class that contains a text value and some hints associated with this value.
 *
 * @property value The text value.
 * @property id The ID of this value.
 * @property hints The hints for this value, if any.
 *
 */
class ValueHint : Parcelable {


    companion object CREATOR : Parcelable.Creator<ValueHint> {
        override fun createFromParcel(source: Parcel): ValueHint {
            return ValueHint(source)
        }

        override fun newArray(size: Int): Array<ValueHint?> {
            return arrayOfNulls(size)
        }
    }

    val id: String
    val value: String
    var hints: MutableList<String>?

    constructor(value: String, id: String) {
        this.id = id
        this.value = value
        this.hints = mutableListOf()
    }

    constructor(source: Parcel) {
        // Fields are read in the same order writeToParcel writes them: id, then value, then hints.
        // Reordering either side swaps id and value.
        id = source.readString()!!
        value = source.readString()!!
        // A null list written by writeToParcel comes back as null, so hints may be null after
        // unparceling even though the constructor always starts with an empty list.
        hints = source.createStringArrayList()
    }

    fun addHint(hint: String) {
        // Does nothing when hints was set to null; the hint is dropped silently.
        hints?.add(hint)
    }

    override fun toString(): String {
        return value
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(value)
        dest.writeStringList(hints)
    }

    override fun describeContents(): Int {
        return 0
    }
}
