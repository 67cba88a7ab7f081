/*
 * Drives the web view screen. start copies the stored HTTP cookies for the session base URL into
 * the platform CookieManager, then gives the page model to the view and asks it to show the page.
 * The cookies are copied before showWebView so that the first page request already carries them.
 * stop does nothing.
 */
package com.cynovio.holmes.presentation.webview

import android.webkit.CookieManager
import com.cynovio.holmes.api.request.PersistentCookieJar
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.WebView
import com.cynovio.holmes.util.NetworkUtil
import okhttp3.Cookie
import okhttp3.HttpUrl

/*
 * This Presenter class handles Model updates and user requests and then delegates
 * updates to the View component.
 */
class WebViewPresenter(
    var view: WebViewContract.View,
    var navigator: WebViewContract.Navigator,
    var webView: WebView
) : WebViewContract.Presenter {
    /**
     * SessionLocalDataSource class instance for holding multiple shared preference instances
     * with single context injection.
     */
    private val sessionValuesDataSource: SessionValuesDataSource = SessionLocalDataSource.getInstance()


    /**
     * Copies the stored cookies for the base URL into the WebView cookie manager.
     */
    override fun loadCookies() {
        val cookieJar = PersistentCookieJar.instance
        if (sessionValuesDataSource.baseUrl != null) {
            val endPoint: HttpUrl? = NetworkUtil.getUrl(sessionValuesDataSource.baseUrl)
            val cookies: List<Cookie>? = endPoint?.let { cookieJar.getCookies(it) }
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // Every existing cookie is cleared first, so only the jar's cookies for the base URL
            // remain. If the base URL is set but cannot be parsed, all cookies are removed and
            // none are added.
            cookieManager.removeAllCookie()
            cookies?.forEach {
                // Each cookie is written as "name=value; Domain = domain" under its own domain.
                // Other cookie attributes, such as path or expiry, are not copied.
                val cookieString: String = it.name() + "=" + it.value() + "; Domain = " + it.domain()
                cookieManager.setCookie(it.domain(), cookieString)
            }
        }
    }

    /**
     * Loads the cookies and shows the selected web view.
     */
    override fun start() {
        loadCookies()
        view.setWebView(webView)
        view.showWebView()
    }

    override fun stop() {

    }
}
