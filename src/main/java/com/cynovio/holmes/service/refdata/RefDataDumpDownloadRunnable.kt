/*
 * Requests the zipped reference-data dump from the session's base URL and returns the response
 * body as an open stream for the copy runnable to read. Any status code above 200 is treated as a
 * failed download.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.service.async.OkHttpDownloadRunnable
import com.cynovio.holmes.util.NetworkUtil

import java.io.IOException
import java.io.InputStream

import okhttp3.Response

class RefDataDumpDownloadRunnable(private val sessionPreferences: SessionValuesDataSource,
                                  private val endPoint: String) : OkHttpDownloadRunnable<InputStream>() {

    override val apiUrl: String get() {
        // Throws if the session has no base URL stored.
        return NetworkUtil.formatUrl(sessionPreferences.baseUrl!!, endPoint)
    }

    override fun preRequestSetup() {
        val httpParams = HashMap<String, String>()
        httpParams["zip"] = "true"
        this.setHttpParams(httpParams)
    }

    override fun handleResponse(response: Response): InputStream {

        if (response.code() > 200) {
            throw IOException("Error downloading DB dump from Web.")
        }
        return response.body()!!.byteStream()
    }
}
