/*
 * Builds and caches one OkHttpClient per request category, taking timeouts from remote
 * configuration. getOkHttpClient checks the cache first and builds a client only on a miss,
 * storing it under the tag. As a result, the interceptors and timeouts in effect on the first call
 * for a tag fix that client for the factory's lifetime, and arguments passed later are ignored.
 * The factory itself is a single instance created on the first getInstance call.
 */
package com.cynovio.holmes.api

import com.cynovio.holmes.api.request.PersistentCookieJar
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class OkHttClientFactory private constructor(private val remoteConfig: RemoteConfigDataSource) {

    enum class RequestType {
        UNAUTHORIZED_REQUEST,
        LOW_LATENCY_REQUEST,
        HIGH_LATENCY_REQUEST
    }

    private val clients = mutableMapOf<RequestType, OkHttpClient>()

    private fun createOkHttpClient(
        interceptors: List<Interceptor>? = null,
        networkInterceptors: List<Interceptor>? = null,
        timeoutInSeconds: Long,
        withCookieJar: Boolean,
    ): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // Failed connections are not retried by OkHttp. The connect timeout comes from remote
        // config and is the same for all categories, while read and write timeouts use the
        // per-category value.
        builder.retryOnConnectionFailure(false)
        builder.connectTimeout(remoteConfig.connectionRequestTimeoutInSeconds, TimeUnit.SECONDS)
        builder.readTimeout(timeoutInSeconds, TimeUnit.SECONDS)
        builder.writeTimeout(timeoutInSeconds, TimeUnit.SECONDS)
        if (withCookieJar) {
            builder.cookieJar(PersistentCookieJar.getInstance())
        }
        interceptors?.let { builder.interceptors().addAll(it) }
        networkInterceptors?.let { builder.networkInterceptors().addAll(it) }
        return builder.build()
    }

    fun getOkHttpClient(
        tag: RequestType,
        interceptors: List<Interceptor>? = null,
        networkInterceptors: List<Interceptor>? = null,
    ): OkHttpClient {
        // Unauthorized requests use the low-latency timeout but get no cookie jar, so no session
        // cookies are sent or stored for them.
        return clients[tag] ?: when (tag) {
            RequestType.UNAUTHORIZED_REQUEST -> createOkHttpClient(
                interceptors = interceptors,
                networkInterceptors = networkInterceptors,
                timeoutInSeconds = remoteConfig.lowLatencyRequestTimeoutInSeconds,
                withCookieJar = false,
            )
            RequestType.LOW_LATENCY_REQUEST -> createOkHttpClient(
                interceptors = interceptors,
                networkInterceptors = networkInterceptors,
                timeoutInSeconds = remoteConfig.lowLatencyRequestTimeoutInSeconds,
                withCookieJar = true,
            )
            RequestType.HIGH_LATENCY_REQUEST -> createOkHttpClient(
                interceptors = interceptors,
                networkInterceptors = networkInterceptors,
                timeoutInSeconds = remoteConfig.highLatencyRequestTimeoutInSeconds,
                withCookieJar = true,
            )
        }.also { clients[tag] = it }
    }

    companion object {
        private var factory: OkHttClientFactory? = null

        /**
         * remoteConfig is used only when the instance is first created; later calls return the
         * existing factory whatever they pass.
         */
        fun getInstance(remoteConfig: RemoteConfigDataSource): OkHttClientFactory {
            if (factory == null) {
                factory = OkHttClientFactory(remoteConfig)
            }
            return factory!!
        }
    }
}
