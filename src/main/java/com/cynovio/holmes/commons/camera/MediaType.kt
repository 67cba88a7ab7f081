/*
 * Each constant carries a file-name prefix and extension, the MIME prefix that identifies it, and
 * its public and private directory names. New captures take their names from generateFileName and
 * go in the private directory. The public directory, its relative path and contentUri locate the
 * same type in shared storage and MediaStore.
 */
package com.cynovio.holmes.commons.camera

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Media the app captures and keeps: where its files go and how they are named.
 */
enum class MediaType(private val prefix: String,
                     private val extension: String,
                     private val mimePrefix: String,
                     private val publicDirectoryType: String,
                     private val privateDirectoryName: String) {

    IMAGE("IMG_", ".jpg", "image/", Environment.DIRECTORY_PICTURES, "Pictures"),
    VIDEO("VID_", ".mp4", "video/", Environment.DIRECTORY_MOVIES, "Videos");

    val contentUri: Uri
        get() = if (this == IMAGE) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    /**
     * Locale.US keeps the digits ASCII. Two names made within the same millisecond are equal.
     */
    fun generateFileName(): String =
            prefix + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + extension

    /**
     * The app's own directory for this type, under filesDir; created when missing.
     */
    fun getPrivateDirectory(context: Context): File =
            File(context.filesDir, privateDirectoryName).apply { mkdirs() }

    /**
     * The result of mkdirs is ignored, so the directory is returned whether or not it could be
     * created.
     */
    fun getPublicDirectory(appName: String): File =
            File(Environment.getExternalStoragePublicDirectory(publicDirectoryType), appName).apply { mkdirs() }

    /**
     * The MediaStore relative path of the public directory, e.g. "Pictures/AppName".
     */
    fun getPublicDirectoryString(appName: String): String = "$publicDirectoryType/$appName"

    companion object {
        /**
         * Matching is by prefix: "image/png" gives IMAGE, while "audio/mpeg" and null give null.
         */
        fun getTypeFrom(mimeType: String?): MediaType? =
                mimeType?.let { type -> values().find { type.startsWith(it.mimePrefix) } }
    }
}
