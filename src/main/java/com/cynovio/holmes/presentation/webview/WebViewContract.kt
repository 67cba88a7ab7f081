/*
 * Groups the presenter, view and navigator roles of the web view screen; the presenter adds
 * loadCookies, the view can receive and show a WebView, and Navigator declares nothing.
 */
package com.cynovio.holmes.presentation.webview

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.model.repo.WebView

interface WebViewContract {
    interface Presenter : BasePresenter {
        override fun start()

        override fun stop()

        fun loadCookies()
    }

    interface View : BaseView<Presenter> {
        fun showWebView()

        fun setWebView(webView: WebView)
    }

    interface Navigator {
    }
}
