package com.cynovio.holmes.util

import android.content.Context
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.api.request.HttpResponseException
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.presentation.LocationAwareApplication
import java.io.EOFException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.MessageFormat
import javax.net.ssl.SSLHandshakeException

/**
 * Util for analysing the kind of the exception
 */
object APIExceptionHandlerUtil {

    private val TAG = APIExceptionHandlerUtil::class.java.simpleName

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Get the message for specific exception
     *
     * @param exception
     * @param context
     * @param baseUrl
     * @return
     */
    fun getMessageForException(exception: Exception, context: Context, baseUrl: String): String? {
        when {
            // Offline is checked first, so every exception maps to the connectivity message
            // whenever the device has no network.
            isNetworkNotAvailable()           -> return context.getString(R.string.toast_data_conn_unavailable)
            // Only the cause is tested here, not the exception itself; a top-level
            // UnknownHostException with no cause falls through to later branches.
            isNotValidURL(exception.cause)    -> return MessageFormat.format(context.getString(R.string.toast_url_invalid), baseUrl)
            // Calling https where there is no secure server running.
            isNotSupportSSL(exception) && HttpUtil.isUsingHttps(baseUrl)
                                              -> return context.getString(R.string.toast_ssl_invalid)
            // SocketException and InterruptedIOException are broad; ConnectException is a
            // SocketException and SocketTimeoutException an InterruptedIOException, so they all
            // show the timeout message.
            isNetworkTimeOut(exception)       -> return context.getString(R.string.toast_network_timeout)
            // Returns the exception's own message, which may be null; callers must handle a null
            // result.
            isHttpError(exception)            -> return exception.message
            else                              -> return context.getString(R.string.unknown_error)
        }
    }

    /**
     * Check if the throwable is from HTTP status error.
     *
     * @param ex
     * @return
     */
    fun isHttpError(ex: Throwable?) = ex is HttpResponseException

    /**
     * Check if the device is currently offline.
     *
     * @return true if not connected to any network
     */
    fun isNetworkNotAvailable(): Boolean {
        // Uses the application context, so this can be called without a caller-supplied Context.
        return !DeviceManager.isNetworkAvailable(LocationAwareApplication.context)
    }

    /**
     * Check if there is a network time out occurred.
     *
     * @param ex
     * @return true if a network time out occurred
     */
    fun isNetworkTimeOut(ex: Throwable?): Boolean {
        // Order matters in getMessageForException: an SSLHandshakeException is an IOException but
        // not a SocketException, so it is caught by the SSL branch only when the base URL uses
        // https.
        return ex is SocketTimeoutException || ex is ConnectException || ex is InterruptedIOException || ex is SocketException
    }

    /**
     * Check if the URL being used is with unsupported SSL protocol or there is no server listening to the port.
     *
     * @param ex
     * @return true if the exception is an SSLHandshakeException
     */
    fun isNotSupportSSL(ex: Throwable?): Boolean {
        return ex is SSLHandshakeException
    }

    /**
     * Check if the URL being used is valid.
     *
     * @param ex
     * @return True if the URL being used is not a valid HTTP URL and false otherwise.
     */
    fun isNotValidURL(ex: Throwable?): Boolean {
        return ex is HttpHostConnectException || ex is UnknownHostException || ex is EOFException || ex is ProtocolException || ex is IllegalArgumentException
    }

    /**
     * Check the server side error
     *
     * @param throwable
     */
    fun isRecognizedServerError(throwable: Throwable): Boolean {
        //for 500 level returned from some servers
        return when {
            // Only HttpResponseException carries a status code; any other throwable is never
            // treated as a server error.
            !isHttpError(throwable) -> false
            else                    -> (throwable as HttpResponseException).statusCode == 500 ||
                                       (throwable).statusCode == 502 ||
                                       (throwable).statusCode == 503 ||
                                       (throwable).statusCode == 504
        }
    }
}
