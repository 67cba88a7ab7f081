/*
 * Declares the download operations the presentation layer relies on: querying the platform
 * download manager, starting file or video downloads, and checking whether one succeeded.
 */
package com.cynovio.holmes.presentation

import android.database.Cursor

interface DownloadManager {

    fun query(query: android.app.DownloadManager.Query): Cursor

    fun isFileCurrentlyDownloaded(fileName: String): Boolean

    fun download(url: String, fileName: String)

    fun downloadVideo(url: String, fileName: String)

    fun isDownloadSuccessful(cursor: Cursor): Boolean

}
