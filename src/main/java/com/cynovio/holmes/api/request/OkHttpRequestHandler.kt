/*
 * Builds and runs OkHttp calls against the session's base URL: a version check, an XSRF token
 * fetch, a login POST, and generic GETs with URL-encoded query strings. Each call uses a client
 * from OkHttClientFactory with the network logger and the custom header interceptor attached, and
 * every call except login goes through doRequest. checkResponseStatus turns any status above 200
 * into an HttpResponseException, taking its message from a JSON error body when it can.
 * isVersionCompatible fetches the server version, marks the check as done in session values, and
 * compares only the major number with the installed app. Subclasses can override execute to change
 * how doGet sends its request.
 */
package com.cynovio.holmes.api.request

import android.content.Context
import com.cynovio.holmes.R
import com.cynovio.holmes.api.CustomRequestHeaderInterceptor
import com.cynovio.holmes.api.OkHttClientFactory
import com.cynovio.holmes.api.OkHttpNetworkRequestLogger
import com.cynovio.holmes.data.source.remote.model.ErrorResponseViewModel
import com.cynovio.holmes.commons.api.request.HttpResponseException
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.splash.model.VersionModel
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.NetworkUtil
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.MessageFormat

/**
 * Open so that execute can be overridden.
 */
open class OkHttpRequestHandler {

    companion object {
        private val TAG = OkHttpRequestHandler::class.java.simpleName

        /**
         * With LOGIN_URL this gives "/api/auth"; the XSRF call then targets baseUrl +
         * "/api/auth/xsrf-token", and the version call targets baseUrl + "/api/version".
         */
        val API_PREFIX = "/api/"
        val LOGIN_URL = API_PREFIX + "auth"
    }

    /**
     * Lazy, so InjectionCore is asked for the session values only on first use, not when the
     * handler is built.
     */
    private val sessionPreferences: SessionValuesDataSource by lazy { InjectionCore.provideSessionValuesDataSource() }

    private val remoteConfig: RemoteConfigDataSource by lazy { InjectionCore.provideRemoteConfigDataSource() }

    private val networkLogger = OkHttpNetworkRequestLogger()

    private val customRequestHeaderInterceptor = CustomRequestHeaderInterceptor()

    /**
     * Read once, when the handler is constructed.
     */
    private val context = LocationAwareApplication.context

    private fun checkWebVersion(): Response {
        val url = sessionPreferences.baseUrl + API_PREFIX + "version"
        val request = Request.Builder()
            .tag(TAG)
            .url(url)
            .get()
            .build()
        // Uses the low-latency client, because highLatency defaults to false.
        return doRequest(request)
    }

    private fun doGetXsrfToken(): Response {
        val url = sessionPreferences.baseUrl + LOGIN_URL + "/xsrf-token"
        val request = Request.Builder()
            .tag(TAG)
            .url(url)
            .get()
            .build()
        return doRequest(request)
    }

    /**
     * Each value is encoded once by getEncodedData; the '=' and '&' separators between keys and
     * values stay literal. For example, a value "a b" becomes "a+b" and a literal '%' in a value
     * becomes "%25".
     */
    private fun formatQuery(data: Map<String, String>): String {
        val encodedData = getEncodedData(data)
        return encodedData
    }

    private fun getEncodedData(data: Map<String, String>): String {
        val sb = StringBuilder()
        for (key in data.keys) {
            var value: String? = null
            try {
                value = URLEncoder.encode(data[key], "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                Logger.e(TAG, "$e")
            }

            if (sb.isNotEmpty()) {
                sb.append("&")
            }

            sb.append(key).append("=").append(value)
        }
        return sb.toString()
    }

    /**
     * Any status above 200 is treated as a failure, so 201 or 204 also throw; codes below 200
     * pass. The body is peeked here, so the caller can still read it.
     */
    fun checkResponseStatus(response: Response, requestJson: String) {
        // Times only the status check itself, not the network call.
        val duration = DurationCalculator()
        duration.start()
        if (response.code() > 200) {
            var message: String? = response.peekBody(Long.MAX_VALUE).string()
            // Parse error message if any
            if (message == null || message.isEmpty()) {
                // An empty body gets the localized "unknown" text as its message.
                message = context?.getString(R.string.error_unknown)
                Logger.e(TAG, "Error response has no content")
            } else {
                try {
                    // A JSON body yields the message field of ErrorResponseViewModel. A non-JSON
                    // body drops the message, so the exception falls back to "Unknown Error".
                    if (NetworkUtil.isContentJson(response)) {
                        // If parsing returns null, the !! throws, and the catch below handles it
                        // like any other parse failure.
                        message = GsonUtil.fromJson(message, ErrorResponseViewModel::class.java)!!.message
                    } else {
                        message = null
                    }
                } catch (e: Exception) {
                    // When parsing fails, the raw body is kept as the message only if it is
                    // shorter than 115 characters. For example, a 50-character malformed JSON body
                    // is reported as is.
                    if (message!!.length >= 115) {
                        message = null
                    }
                }
            }
            // Create log
            val isConnectedToWifi: Boolean = DeviceManager.isConnectedToWifi(context)
            // The failure log holds the status code, the Wi-Fi state, the request description
            // passed by the caller, and the resolved message.
            val logMessage = MessageFormat.format(
                context!!.resources.getString(R.string.logger_http_request_failure),
                response.code(), isConnectedToWifi, requestJson, message
            )
            Logger.e(TAG, logMessage)
            Logger.d(TAG, "Checked response in " + (duration.end()).getFormattedTime())
            throw HttpResponseException(response.code(), null, message ?: "Unknown Error")
        }
        Logger.d(TAG, "Checked response in " + (duration.end()).getFormattedTime())
    }

    @JvmOverloads
    fun doGet(uri: String, data: Map<String, String>? = null): Response? {
        // Shadows the parameter so the query string can be appended.
        var uri = uri
        if (data != null) {
            // For example, data {q="a b"} on "/x" gives "/x?q=a+b".
            uri += "?" + formatQuery(data)
        }
        val request = Request.Builder()
            .tag(TAG)
            .url(uri)
            .get()
            .build()
        // The full URI, query included, is passed as the request description.
        return execute(request, uri)
    }

    @Throws(Exception::class)
    fun doLogin(loginModel: LoginModel): Response {
        // Throws before any request is built if no base URL is stored.
        val url = sessionPreferences.baseUrl ?: throw Exception("Missing URL")
        val json = GsonUtil.toJson(loginModel, LoginModel::class.java)
        val body = RequestBody.create(NetworkUtil.MEDIA_TYPE_JSON, json!!)
        val request = Request.Builder()
            .tag(TAG)
            .url(NetworkUtil.formatUrl(url, LOGIN_URL))
            .method("POST", body)
            .build()
        val interceptors = listOf<Interceptor>(networkLogger, customRequestHeaderInterceptor)
        // Same client setup as doRequest with a low-latency client, but built here directly.
        val request1: OkHttpClient = OkHttClientFactory.getInstance(remoteConfig)
            .getOkHttpClient(OkHttClientFactory.RequestType.LOW_LATENCY_REQUEST, null, interceptors)
        return request1.newCall(request).execute()
    }

    @Throws(Exception::class)
    internal fun doRequest(request: Request, highLatency: Boolean = false): Response {
        val interceptors = listOf<Interceptor>(networkLogger, customRequestHeaderInterceptor)
        // highLatency picks which client configuration the factory returns. The interceptors are
        // the same either way.
        val requestType = if (highLatency) OkHttClientFactory.RequestType.HIGH_LATENCY_REQUEST else OkHttClientFactory.RequestType.LOW_LATENCY_REQUEST
        val request1 = OkHttClientFactory.getInstance(remoteConfig).getOkHttpClient(requestType, null, interceptors)
        // Runs synchronously on the calling thread.
        return request1.newCall(request).execute()
    }

    /**
     * The base version ignores requestJson and always sends over the low-latency client.
     */
    open fun execute(request: Request, requestJson: String): Response? {
        return doRequest(request)
    }

    @Throws(Exception::class)
    fun isVersionCompatible(context: Context): Boolean {
        val response = checkWebVersion()
        // Set as soon as a response arrives, before the body is read, so an incompatible or
        // unparsable reply still counts as checked. A thrown call leaves the flag unset.
        sessionPreferences.isWebVersionChecked = true
        // A missing body means incompatible.
        val responsBody = response.body() ?: return false
        val model: VersionModel? = GsonUtil.fromJson(responsBody.string(), VersionModel::class.java)
        return model != null && isVersionCompatible(context, model)
    }

    fun requestForAntiForgeryToken() {
        val duration = DurationCalculator()
        duration.start()
        // Throws HttpResponseException on any status above 200. The response body is not read
        // here.
        checkResponseStatus(doGetXsrfToken(), "")
        Logger.d(TAG, "XSRF requested and stored in " + (duration.end()).getFormattedTime())
    }

    private fun isVersionCompatible(context: Context, webVersion: VersionModel): Boolean {
        var mobileVersion: VersionModel? = null
        try {
            val appVersion = DeviceManager.getAppVersion(context)
            mobileVersion = VersionModel.convertToVersionModel(appVersion)
        } catch (e: IndexOutOfBoundsException) {
            Logger.e(TAG, "Error while parsing mobile version " + e.message)
        } catch (e: NumberFormatException) {
            Logger.e(TAG, "Error while parsing mobile version " + e.message)
        }
        // Only the major numbers are compared. For example, app 3.4 against server 3.9 is
        // compatible, while 2.9 against 3.0 is not. A version that failed to parse also gives
        // false.
        return mobileVersion != null && mobileVersion.major == webVersion.major
    }
}
