/*
 * Classifies network failures and answers connectivity questions. Connectivity checks go to
 * DeviceManager through a Context stored by initialize. Before initialize they return null or
 * false. The throwable helpers only test exception types or HTTP status codes and need no state.
 */
package com.cynovio.holmes.commons.util

import android.content.Context
import android.net.NetworkInfo
import com.cynovio.holmes.commons.api.request.HttpResponseException
import com.cynovio.holmes.commons.logs.Logger
import java.io.EOFException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

object HttpUtil {

    /**
     * Shared, mutable process-wide state. It must be set through initialize before connectivity
     * checks return real answers.
     */
    private var context: Context? = null
    private val TAG = HttpUtil::class.java.simpleName
    private var PROTOCOL_HTTPS = "HTTPS"

    fun getConnectionType(): NetworkInfo? {
        return context?.let {
            // Returns null when no context has been set.
            return DeviceManager.getConnectionType(context!!)
        }
    }

    fun initialize(src: Context) {
        context = src
    }

    fun isConnectedToWifi(): Boolean {
        context?.apply {
            return DeviceManager.isConnectedToWifi(context!!)
        }
        return false
    }

    fun isHttpError(e: Throwable?): Boolean {
        return e != null && e is HttpResponseException
    }

    fun isNetworkAvailable(): Boolean {
        context?.apply {
            return DeviceManager.isNetworkAvailable(context!!)
        }
        return false
    }

    fun isNetworkTimeOut(e: Throwable?): Boolean {
        // SocketTimeoutException is also an InterruptedIOException, and ConnectException is also a
        // SocketException. Any of these types counts as a timeout here.
        return e != null && (e is SocketTimeoutException || e is ConnectException || e is InterruptedIOException || e is SocketException)
    }

    fun isNotSupportSSL(e: Throwable?): Boolean {
        return e != null && e is SSLHandshakeException
    }

    fun isNotValidURL(e: Throwable?): Boolean {
        // IllegalArgumentException of any origin is also reported as an invalid URL.
        return e != null && (e is UnknownHostException || e is EOFException || e is ProtocolException || e is IllegalArgumentException)
    }

    fun isRecognizedServerError(throwable: Throwable): Boolean {
        if (isHttpError(throwable)) {
            throwable as HttpResponseException
            // Only 500, 502, 503 and 504 count. For example, 501 or any 4xx returns false.
            return throwable.statusCode == 500
                    || throwable.statusCode == 502
                    || throwable.statusCode == 503
                    || throwable.statusCode == 504
        }
        return false
    }

    fun isUsingHttps(path: String): Boolean {
        if (path.isEmpty()) return false
        try {
            val url = URL(path)
            return (PROTOCOL_HTTPS.equals(url.protocol, true))
        } catch (e: MalformedURLException) {
            Logger.w(TAG, "Malformed URL $path")
        }
        return false
    }
}
