/*
 * Fetches one batch of reference-data rows from endPoint, asking only for rows newer than the
 * highest version the service reports. It parses the JSON array into a list. When a batch comes
 * back full, it tells the owning task there is more to download.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.service.async.OkHttpDownloadRunnable
import com.cynovio.holmes.util.NetworkUtil

import okhttp3.Response

class RefDataDownloadRunnable<T>(private val refDataService: RefDataServiceContract<T>,
                                     private val refDataType: Class<Array<T>>,
                                     val endPoint: String,
                                     val batchSize: Long = 1000L) : OkHttpDownloadRunnable<List<T>>() {

    private val sessionPreferences: SessionValuesDataSource = SessionLocalDataSource.getInstance(null)
    private var maxSequence = 0

    private fun getMaxSequence(): Int {
        return refDataService.getMaxVersion()
    }

    override val apiUrl: String get() {
        return NetworkUtil.formatUrl(sessionPreferences.baseUrl, endPoint)
    }

    override fun preRequestSetup() {
        val httpParams = HashMap<String, String>()
        // This is recomputed before every request, so each request starts after the highest
        // version the service reports at that moment.
        httpParams["lastVersion"] = getMaxSequence().toString()
        httpParams["count"] = batchSize.toString()
        setHttpParams(httpParams)
    }

    override fun handleResponse(response: Response): List<T> {
        val json = response.body()?.string()
        val values = GsonUtil.listFromJson(json, refDataType)
        var moreData = false
        // A full batch means more rows may remain. With batchSize 1000, 1000 rows set the flag and
        // 999 clear it, so an exactly full last batch costs one more request.
        if (batchSize == values.size.toLong()) {
            moreData = true
        }

        apiDownloadTask?.setHasMoreDataToDownload(moreData)
        return values
    }

}
