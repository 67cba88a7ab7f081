/*
 * Reads a named value from the application's manifest meta-data bundle, returning null when the
 * bundle is missing or the package lookup fails, and lets callers supply a default.
 */
package com.cynovio.holmes.commons.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.cynovio.holmes.commons.logs.Logger

/**
 * Gets meta data from the application.
 */
class DefaultManifestMetaDataGetter(private val context: Context) : ManifestMetaDataGetter {

    companion object {
        val TAG = DefaultManifestMetaDataGetter::class.java.simpleName
    }

    override fun <T> getApplicationMetaData(name: String) : T? {
        return try {
            val ai = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val aBundle: Bundle? = ai.metaData
            if (aBundle == null) {
                Logger.w(TAG, "metaData is null. Unable to get meta data for $name")
                null
            } else {
                // T is erased, so this cast does not check the type here; a wrong type surfaces as
                // a ClassCastException where the caller uses the value.
                @Suppress("UNCHECKED_CAST")
                aBundle[name] as T?
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.w(TAG, "Metadata [$name] not found for activity [${context.packageName}]")
            null
        }
    }

    override fun <T> getApplicationMetaData(name: String, defaultValue: T?) : T? {
        // The default also replaces a key that is present but null.
        return getApplicationMetaData<T>(name) ?: defaultValue
    }
}
