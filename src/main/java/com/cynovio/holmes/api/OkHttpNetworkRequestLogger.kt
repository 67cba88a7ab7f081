/*
 * Times each request and logs failures and slow successes once the response has returned,
 * forwarding the request itself unchanged. Failures are reported by status. A 500 goes only to the
 * last registered Crashlytics logger as a NetworkException, a 400 logs the request headers, and
 * any other code logs the code and duration. For every failure the request body is logged too,
 * with sensitive JSON values masked. Successful responses are logged only when they took longer
 * than one second.
 */
package com.cynovio.holmes.api

import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.logs.CrashlyticsLogger
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.commons.util.sinceFormatted
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http.RealInterceptorChain
import okio.Buffer
import java.io.IOException
import java.util.regex.Pattern

class OkHttpNetworkRequestLogger : Interceptor {

    companion object {
        private const val TAG_NETWORK = "NetworkLogger"
        private const val TAG_SLOW_REQUEST = "SlowRequestLogger"
        // Matches the values of sensitive JSON fields so they can be masked in logs
        private val REGEX_JSON_PASSWORD = Pattern
            .compile("(?<=\"(?i)(password|oldPassword|newPassword|clientId|clientSecret|tenantKey)\":\")[^\"]++")
    }

    @Throws(IOException::class)
    private fun logRequestBody(request: Request) {
        val requestBody = request.body()
        if (requestBody != null) {
            // The body is logged only when the Accept-Encoding header mentions json. A request
            // without that header yields an empty string, so nothing is logged.
            val acceptEncoding = request.header("Accept-Encoding").orEmpty()
            if (acceptEncoding.contains("json", ignoreCase = true)) {
                val buffer = Buffer()
                requestBody.writeTo(buffer)
                val unescape = buffer.readUtf8()
                val matcher = REGEX_JSON_PASSWORD.matcher(unescape)
                val obfuscatedJson = matcher.replaceAll("[obfuscated]")
                Logger.e(TAG_NETWORK, "Request Body :$obfuscatedJson")
            }
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val duration = DurationCalculator().apply { start() }
        val realChain = chain as RealInterceptorChain
        val request = realChain.request()
        val response = realChain.proceed(request)

        val reqUrl = request.url().toString()
        // For task upload URLs, this measures the time from the start stored under
        // UploadTaskRequest to the moment the response was received. If no such start exists,
        // nothing is logged.
        if (reqUrl.contains("mobile/tasks")) {
            val startedAt = DurationCalculator.startTimeOf("UploadTaskRequest")
            if (startedAt != null) {
                val inTheQueueTime = response.receivedResponseAtMillis() - startedAt.toLong()
                val topic = OkHttpNetworkRequestLogger::class.simpleName.orEmpty()
                Logger.d(topic.withTopic("task_sync"),
                    "POST mobile/tasks in queue duration: ${inTheQueueTime.sinceFormatted()}")

            }
        }
        // The duration is read after proceed and the task-sync logging, so it covers the whole
        // round trip plus that logging.
        val durationLong = duration.end().durationInMillis
        if (!response.isSuccessful) {
            when (response.code()) {
                500 -> {
                    val exception = NetworkException.Builder()
                        .httpResponseCode(500)
                        .message("Request ${request.method()} \'${response.request().url()}"
                                + " failed: ${response.message()}")
                        .url(response.request().url().toString())
                        .build()

                    val message = exception.message!!
                    Logger.allLoggers
                        .filterIsInstance<CrashlyticsLogger>()
                        .lastOrNull()
                        ?.e("HTTP_ERROR_500", message, exception)
                }
                400 -> Logger.e("HTTP_ERROR_400", "Request ${request.method()} "
                            + "${response.request().url()} failed. Bad request, "
                            + "request headers: ${request.headers()}")
                else -> Logger.e("HTTP_ERROR_${response.code()}", "Request ${request.method()} "
                            + "${response.request().url()} failed. Response code: "
                            + "${response.code()}, duration: ${duration.formattedTime}.")
            }
            logRequestBody(request)
        } else {
            if (durationLong > 1000) {
                Logger.w(TAG_SLOW_REQUEST, "Received response for ${request.method()} "
                                + "${response.request().url()} in ${duration.formattedTime}.")
            }
        }
        return response
    }
}
