/*
 * Sends a GET request for a download task and turns the HTTP response into a typed result.
 * executeRequest sends apiUrl and any params given to setHttpParams through a
 * ManualLoginRequestHandler. A non-success status becomes a NetworkException carrying the code and
 * error body; otherwise the subclass's handleResponse parses the response. Params must be set
 * before executeRequest runs to be sent.
 */
package com.cynovio.holmes.service.async

import com.cynovio.holmes.api.request.ManualLoginRequestHandler
import com.cynovio.holmes.api.request.OkHttpRequestHandler
import com.cynovio.holmes.api.request.OkHttpResponseHandler
import com.cynovio.holmes.commons.async.DownloadRunnable
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import okhttp3.Response
import java.io.IOException

abstract class OkHttpDownloadRunnable<T> : DownloadRunnable<T>() {
    val requestHandler: OkHttpRequestHandler = ManualLoginRequestHandler()
    val responseHandler = OkHttpResponseHandler()
    /**
     * Stays null until setHttpParams is called and is passed to doGet as it is.
     */
    private var httpParams: MutableMap<String, String>? = null

    fun setHttpParams(httpParams: MutableMap<String, String>) {
        this.httpParams = httpParams
    }

    override fun executeRequest(): T? {
        val response = requestHandler.doGet(apiUrl, httpParams)

        if (response != null && !response.isSuccessful) {
            throw NetworkException.Builder()
                .httpResponseCode(response.code())
                .errorBody(response.body()?.string())
                .build()
        }

        // Only successful responses reach handleResponse, because failed statuses have already
        // thrown above.
        return handleResponse(response!!)
    }

    @Throws(IOException::class)
    abstract fun handleResponse(response: Response): T?
}
