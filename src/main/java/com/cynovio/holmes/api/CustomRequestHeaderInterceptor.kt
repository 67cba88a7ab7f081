/*
 * Adds fixed "Connection: close" and "platform: android" headers to every outgoing request. When a
 * cookie named XSRF-TOKEN is stored for the session's base URL, its URL-decoded value is also
 * copied into the X-XSRF-TOKEN header. On every call the base URL is read from the session data
 * source, turned into an HttpUrl and used to query the shared persistent cookie jar, so a token
 * set by one response is sent with the next request.
 */
package com.cynovio.holmes.api

import com.cynovio.holmes.api.request.PersistentCookieJar
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.util.NetworkUtil
import okhttp3.Cookie
import okhttp3.Interceptor
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.internal.http.RealInterceptorChain
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class CustomRequestHeaderInterceptor : Interceptor {

    companion object {
        private const val XSRF_TOKEN = "XSRF-TOKEN"
        private const val X_XSRF_TOKEN = "X-XSRF-TOKEN"
    }

    private val dataSource: SessionValuesDataSource by lazy { SessionLocalDataSource.getInstance() }

    @Throws(UnsupportedEncodingException::class)
    private fun getXsrfToken(): String? {
        val url: HttpUrl? = NetworkUtil.getUrl(dataSource.baseUrl)
        if (url != null) {
            val cookies: List<Cookie> = PersistentCookieJar.getInstance().getCookies(url)
            for (cookie in cookies) {
                if (cookie.name() == XSRF_TOKEN) {
                    // The first cookie with the matching name wins. An unparseable base URL or a
                    // missing cookie yields null, and the request then goes out without the XSRF
                    // header.
                    return cookie.value()?.let {
                        URLDecoder.decode(it, NetworkUtil.ENCODING_DEFAULT)
                    }
                }
            }
        }
        return null
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val realChain = chain as RealInterceptorChain
        val requestBuilder = realChain.request().newBuilder()
        requestBuilder.header("Connection", "close")
        requestBuilder.header("platform", "android")
        val xsrfToken: String? = getXsrfToken()
        if (xsrfToken != null) {
            requestBuilder.header(X_XSRF_TOKEN, xsrfToken)
        }
        val reqBuild = requestBuilder.build()
        return realChain.proceed(reqBuild)
    }
}
