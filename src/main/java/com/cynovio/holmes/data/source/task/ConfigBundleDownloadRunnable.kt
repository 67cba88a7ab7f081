/*
 * Fetches the config bundle from the web service, asking only for changes since the stored
 * last-modified date, and reports the outcome to the attached apiDownloadTask. run() starts the
 * request and passes this object as the callback, so onSuccess or onFailure then sets the task's
 * result and download state. Whenever no bundle arrives, the session's isConfigUpdated flag is
 * cleared.
 */
package com.cynovio.holmes.data.source.task

import com.cynovio.holmes.commons.async.TaskDownloadRunnable
import com.cynovio.holmes.commons.async.TaskDownloadRunnableMethods
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.ConfigBundle

class ConfigBundleDownloadRunnable(private val settingsDataSource: SettingsDataSource,
                                   private val sessionValuesDataSource: SessionValuesDataSource,
                                   private val webService: WebService
) : TaskDownloadRunnable<ConfigBundle>,
        LoadDataCallback<ConfigBundle> {

    /**
     * Every callback reaches this with safe calls, so when no task is attached the result and
     * state changes are dropped.
     */
    override var apiDownloadTask: TaskDownloadRunnableMethods<ConfigBundle>? = null

    private val TAG = ConfigBundleDownloadRunnable::class.java.simpleName

    /**
     * Only a NetworkException moves the task to the FAILED state; any other exception just clears
     * the flag and reports no state.
     */
    override fun onFailure(e: Exception) {
        sessionValuesDataSource.isConfigUpdated = false
        if (e is NetworkException) {
            // A 404 means the server has nothing newer than the sent date, so it is logged at info
            // level, but the task is still marked failed.
            if ((e as NetworkException).httpResponseCode == 404) {
                Logger.i(TAG, "No updates on config bundle")
            } else {
                Logger.e(TAG, "Error downloading config bundle.", e)
            }

            apiDownloadTask?.handleDownloadState(TaskDownloadRunnable.DOWNLOAD_STATE_FAILED)
        }
    }

    override fun run() {
        webService.downloadConfigBundle("mobile", settingsDataSource.lastConfigModifiedDate, this)
    }

    override fun onSuccess(bundle: ConfigBundle?) {
        // The bundle comes back in one response, so there is never a further page to fetch.
        apiDownloadTask?.setHasMoreDataToDownload(false)
        apiDownloadTask?.result = bundle
        // A null bundle still completes the download; clearing the flag records that nothing
        // changed.
        if (bundle == null) {
            sessionValuesDataSource.isConfigUpdated = false
        }
        apiDownloadTask?.handleDownloadState(TaskDownloadRunnable.DOWNLOAD_STATE_COMPLETED)
    }
}
