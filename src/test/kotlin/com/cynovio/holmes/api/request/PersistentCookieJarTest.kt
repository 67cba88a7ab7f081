/*
 * Checks against a local server that PersistentCookieJar stores the cookies from one response and
 * sends them with the next call to the same host.
 */
package com.cynovio.holmes.api.request

import com.cynovio.holmes.presentation.LocationAwareApplication
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class PersistentCookieJarTest {

    @Test
    fun cookiesSetByTheServerGoWithTheNextCall() {
        // The context is set before the jar is obtained below.
        LocationAwareApplication.context = RuntimeEnvironment.getApplication()
        val seen = mutableListOf<String?>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            seen.add(exchange.requestHeaders.getFirst("Cookie"))
            if (exchange.requestURI.path.endsWith("xsrf-token")) {
                exchange.responseHeaders.add("Set-Cookie", "XSRF-TOKEN=abc%3D; Path=/")
                // A cookie with an empty value, which the expected headers leave out.
                exchange.responseHeaders.add("Set-Cookie", "EMPTY=; Path=/")
            }
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}/api/"
            val client = OkHttpClient.Builder().cookieJar(PersistentCookieJar.getInstance()).build()
            listOf("auth/xsrf-token", "version").forEach {
                client.newCall(Request.Builder().url(base + it).build()).execute().close()
            }
        } finally {
            server.stop(0)
        }
        // The first call carries no cookie; the second carries the token, still percent-encoded,
        // and no EMPTY cookie.
        assertEquals(listOf(null, "XSRF-TOKEN=abc%3D"), seen)
    }
}
