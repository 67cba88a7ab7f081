/*
 * Declares generic lookups of application metadata by key, one of which takes a fallback default.
 */
package com.cynovio.holmes.commons.util

interface ManifestMetaDataGetter {
    fun <T> getApplicationMetaData(key: String, default: T?): T?
    fun <T> getApplicationMetaData(key: String): T?
}
