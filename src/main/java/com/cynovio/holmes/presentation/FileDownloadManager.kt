/*
 * Wraps the platform DownloadManager, passing queries straight through. download and downloadVideo
 * record in the task-detail session whether the last queued file is a video, then enqueue a
 * request carrying the session cookies. The manager is fetched from the application context on
 * each use.
 */
package com.cynovio.holmes.presentation

import android.database.Cursor
import android.net.Uri
import android.os.Environment
import com.cynovio.holmes.api.request.PersistentCookieJar
import com.cynovio.holmes.commons.extensions.android.getDownloadManager
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.util.NetworkUtil
import android.app.DownloadManager as SystemDownloadManager

/**
 * Downloads attachments through the platform download manager with the session cookies. Videos go
 * to the `cormant/attachments/temp_<name>` file that the download-completed receiver copies.
 */
class FileDownloadManager(private val sessionValuesDataSource: SessionValuesDataSource,
                          private val taskDetailSessionDataSource: TaskDetailSessionDataSource) : DownloadManager {

    private val manager: SystemDownloadManager
        get() = getDownloadManager(LocationAwareApplication.context)

    override fun query(query: SystemDownloadManager.Query): Cursor = manager.query(query)

    override fun isFileCurrentlyDownloaded(fileName: String): Boolean {
        // The statuses are bit flags, so OR-ing them matches only downloads that have neither
        // finished nor failed.
        val query = SystemDownloadManager.Query().setFilterByStatus(
                SystemDownloadManager.STATUS_PENDING or SystemDownloadManager.STATUS_RUNNING or SystemDownloadManager.STATUS_PAUSED)
        query(query).use { c ->
            while (c.moveToNext()) {
                // Compares against COLUMN_URI, so the argument matches only when it equals the
                // requested URL.
                if (fileName == c.getString(c.getColumnIndex(SystemDownloadManager.COLUMN_URI))) return true
            }
        }
        return false
    }

    override fun download(url: String, fileName: String) {
        // A single shared flag, so overlapping downloads leave it set for whichever was queued
        // last.
        taskDetailSessionDataSource.isLastDownloadedAttachmentVideo = false
        enqueue(url, fileName, Environment.DIRECTORY_DOWNLOADS, fileName)
    }

    override fun downloadVideo(url: String, fileName: String) {
        taskDetailSessionDataSource.isLastDownloadedAttachmentVideo = true
        enqueue(url, fileName, "cormant/attachments", "temp_$fileName")
    }

    override fun isDownloadSuccessful(cursor: Cursor): Boolean =
            cursor.moveToFirst() &&
                    cursor.getInt(cursor.getColumnIndex(SystemDownloadManager.COLUMN_STATUS)) == SystemDownloadManager.STATUS_SUCCESSFUL

    private fun enqueue(url: String, title: String, dir: String, file: String) {
        val request = SystemDownloadManager.Request(Uri.parse(url))
                .setTitle(title)
                .setNotificationVisibility(SystemDownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(dir, file)
        // The cookie header is added only when NetworkUtil.getUrl returns a URL for the base URL.
        // It carries the cookies stored for the base URL, not for the download URL.
        NetworkUtil.getUrl(sessionValuesDataSource.baseUrl)?.let {
            request.addRequestHeader("Cookie", NetworkUtil.getCookiesToString(PersistentCookieJar.instance.getCookies(it)))
        }
        manager.enqueue(request)
    }
}
