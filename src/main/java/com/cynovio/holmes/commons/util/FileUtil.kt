/*
 * Works out MIME types and URI kinds for content, file and web URIs, and formats byte counts for
 * display. getMimeTypeFrom relies on isFileUri to pick between an extension lookup and the content
 * resolver, and handles its exception for unknown schemes.
 */
package com.cynovio.holmes.commons.util

import android.content.Context
import android.media.UnsupportedSchemeException
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import com.cynovio.holmes.commons.camera.MediaType
import com.cynovio.holmes.commons.extensions.any.ifNotNull
import com.cynovio.holmes.commons.logs.Logger
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

object FileUtil {

    private val TAG = FileUtil::class.java.simpleName
    private val units = arrayOf("Bytes", "kB", "MB", "GB", "TB")

    private fun isHttpUrl(string: String): Boolean {
        return URLUtil.isHttpUrl(string) || URLUtil.isHttpsUrl(string)
    }

    /**
     * File URIs always return the extension lookup's result directly, with no resolver fallback.
     * Content and http(s) URIs go to the resolver. Other schemes make isFileUri throw; the
     * exception is logged and the resolver is still asked.
     */
    fun getMimeTypeFrom(contentUri: Uri, context: Context): String? {
        try {
            if (isFileUri(contentUri)) {
                return MimeTypeMap.getFileExtensionFromUrl(contentUri.toString()).ifNotNull {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.toLowerCase())
                }
            }
        } catch (e: UnsupportedSchemeException) {
            Logger.w(TAG, "Unsupported uri: $contentUri")
        }
        return context.contentResolver.getType(contentUri)
    }

    fun getReadableFileSize(size: Long): String {
        if (size <= 0) return "0 Bytes"
        // Picks the 1024-power unit by flooring log base 1024, e.g. 1536 gives 1.057, so digit 1;
        // 1536 / 1024 = 1.5 formats as "1.5 kB" with at most one decimal.
        val digit = (log10(size.toDouble()) / log10(1024.toDouble())).toInt()
        return DecimalFormat("#,##0.#").format(size / 1024.toDouble().pow(digit.toDouble())) + " " + units[digit]
    }

    @Throws(UnsupportedSchemeException::class)
    fun isFileUri(uri: Uri): Boolean {
        val isFile = "file" == uri.scheme
        val isContent = "content" == uri.scheme
        // Accepted schemes are file, content and http/https. The http check runs on the whole URI
        // string.
        if (!isContent && !isFile && !isHttpUrl(uri.toString())) {
            throw UnsupportedSchemeException(uri.scheme + " is not supported.")
        }
        // Returns true only for the file scheme. Content and http(s) return false.
        return if (isContent) false else isFile
    }

    fun isVideoType(mimeType: String): Boolean {
        return MediaType.VIDEO == MediaType.getTypeFrom(mimeType)
    }
}
