/*
 * Stores two reference-data version numbers as longs in the "RefData" preference group. They are
 * read through nullable properties and written through save methods that return this, so saves can
 * be chained.
 */
package com.cynovio.holmes.util.pref

import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.presentation.LocationAwareApplication

class RefDataPreferences : HolmesPreferences(LocationAwareApplication.getContext()) {
    companion object {
        private val PREFS_NAME_REFDATA = "RefData"

        private val PREFS_REFDATA_TABLE_MAX_VERSION = "RefDataTableMaxVersion"
        private val PREFS_REFDATA_VALUE_MAX_VERSION = "RefDataValueMaxVersion"

        val EMPTY_STRING = ""
    }

    // Reads come from the preferences; the plain setter only keeps the value in memory.
    var refDataTableMaxVersion: Long? = null
        get() = getLongPreference(PREFS_NAME_REFDATA, PREFS_REFDATA_TABLE_MAX_VERSION, 0)

    /**
     * Like the table version, this reads 0 until a value has been saved.
     */
    var refDataValueMaxVersion: Long? = null
        get() = getLongPreference(PREFS_NAME_REFDATA, PREFS_REFDATA_VALUE_MAX_VERSION, 0)

    /**
     * version must be non-null, since the !! throws otherwise; the same holds for the value
     * version below.
     */
    fun saveRefDataTableMaxVersion(version: Long?): RefDataPreferences {
        saveLongPreference(PREFS_NAME_REFDATA, PREFS_REFDATA_TABLE_MAX_VERSION, version!!)
        return this
    }

    fun saveRefDataValueMaxVersion(version: Long?): RefDataPreferences {
        saveLongPreference(PREFS_NAME_REFDATA, PREFS_REFDATA_VALUE_MAX_VERSION, version!!)
        return this
    }
}
