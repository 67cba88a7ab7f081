/*
 * Input is lower-cased because the platform map's keys are lower case, so "JPG" finds image/jpeg.
 * Null input gives null without using the map.
 */
package com.cynovio.holmes.commons.extensions.android

import android.webkit.MimeTypeMap

/**
 * MIME type and extension look-ups in lower case, over the platform's MimeTypeMap.
 */
object MimeTypeMapCompat {

    fun getMimeTypeFromExtension(extension: String?): String? =
        extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase()) }

    fun getExtensionFromMimeType(mimeType: String?): String? =
        mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it.lowercase()) }
}
