/*
 * Checks that starting WebViewPresenter hands its WebView model to the view and copies the
 * session's cookies into Android's CookieManager. A cookie is stored in PersistentCookieJar for
 * the session's base URL. The presenter is then started with a minimal view that records
 * setWebView calls, and the cookie is looked up by host alone.
 */
package com.cynovio.holmes.presentation.webview

import android.webkit.CookieManager
import com.cynovio.holmes.api.request.PersistentCookieJar
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.WebView
import okhttp3.Cookie
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// A tenant web view loads its URL with the session cookies.
@RunWith(RobolectricTestRunner::class)
class WebViewPresenterTest {

    @Test
    fun copiesTheSessionCookiesAndShowsTheWebView() {
        val base = "http://localhost:8090"
        // The session base and the cookie's URL are the same, so the saved cookie is one stored
        // for the session's server.
        SessionLocalDataSource.getInstance().baseUrl = base
        val url = HttpUrl.parse(base)!!
        PersistentCookieJar.instance.saveFromResponse(url, listOf(Cookie.parse(url, "session=abc; Path=/")!!))
        val shown = mutableListOf<WebView>()
        val view = object : WebViewContract.View {
            override var presenter: WebViewContract.Presenter? = null
            override fun showWebView() {}
            override fun setWebView(webView: WebView) { shown.add(webView) }
        }
        val report = WebView().apply { name = "Reports"; this.url = "$base/reports" }

        // No Navigator member is overridden, as start is the only call made.
        WebViewPresenter(view, object : WebViewContract.Navigator {}, report).start()

        assertEquals(listOf(report), shown)
        assertTrue(CookieManager.getInstance().getCookie("localhost").contains("session=abc"))
    }
}
