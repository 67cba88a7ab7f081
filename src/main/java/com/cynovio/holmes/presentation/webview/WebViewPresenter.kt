package com.cynovio.holmes.presentation.webview

import android.webkit.CookieManager
import com.cynovio.holmes.api.request.PersistentCookieJar
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.WebView
import com.cynovio.holmes.util.NetworkUtil
import p.k_2
import p.t_2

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
        val cookieJar = PersistentCookieJar.getInstance()
        if (sessionValuesDataSource.baseUrl != null) {
            val endPoint: t_2? = NetworkUtil.getUrl(sessionValuesDataSource.baseUrl)
            val cookies: List<k_2>? = endPoint?.let { cookieJar.getCookies(it) }
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.removeAllCookie()
            cookies?.forEach {
                val cookieString: String = it.e + "=" + it.f + "; Domain = " + it.h
                cookieManager.setCookie(it.h, cookieString)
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
