/*
 * Reads and writes typed values in named private SharedPreferences files. Each call opens the file
 * by name through the held Context. Every write or clear uses a fresh editor and commits
 * synchronously, so the value is on disk when the method returns.
 */
package com.cynovio.holmes.commons.util

import android.content.Context
import android.content.SharedPreferences

abstract class HolmesPreferences(val context: Context) {

    companion object {
        /**
         * Default for string reads, so getStringPreference never returns null.
         */
        val EMPTY_STRING = ""
    }

    fun clearPreference(prefName: String) {
        with(getEditor(prefName)) {
            clear()
            // commit() blocks until the write finishes. Its success flag is ignored.
            commit()
        }
    }

    fun getBooleanPreference(prefName: String, key: String, defaultValue: Boolean): Boolean {
        return getSharedPreferences(prefName).getBoolean(key, defaultValue)
    }

    fun getEditor(prefName: String): SharedPreferences.Editor = getSharedPreferences(prefName).edit()

    fun getIntPreference(prefName: String, key: String, defaultValue: Int) = getSharedPreferences(prefName).getInt(key, defaultValue)

    fun getLongPreference(prefName: String, key: String, defaultValue: Long) = getSharedPreferences(prefName).getLong(key, defaultValue)

    fun getSharedPreferences(prefName: String): SharedPreferences {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
    }

    /**
     * A missing key, or a null from getString, both give the empty string.
     */
    fun getStringPreference(prefName: String, key: String) = getSharedPreferences(prefName).getString(key, EMPTY_STRING)
            ?: EMPTY_STRING

    fun saveBooleanPreference(prefName: String, key: String, value: Boolean) {
        with(getEditor(prefName)) {
            putBoolean(key, value)
            commit()
        }
    }

    fun saveIntPreference(prefName: String, key: String, value: Int) {
        with(getEditor(prefName)) {
            putInt(key, value)
            commit()
        }
    }

    fun saveLongPreference(prefName: String, key: String, value: Long) {
        with(getEditor(prefName)) {
            putLong(key, value)
            commit()
        }
    }

    fun saveStringPreference(prefName: String, key: String, value: String?) {
        with(getEditor(prefName)) {
            // Passing null for value removes the key, as documented for SharedPreferences.Editor.
            putString(key, value)
            commit()
        }
    }

    fun getStringPreference(prefName: String, key: String, defaultValue: String): String {
        // The caller's default applies only when the key is absent. A null result still maps to
        // the empty string.
        return getSharedPreferences(prefName).getString(key, defaultValue) ?: EMPTY_STRING
    }
}
