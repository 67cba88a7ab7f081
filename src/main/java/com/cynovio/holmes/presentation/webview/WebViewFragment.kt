/*
 * Hosts a platform WebView that shows a page chosen by the presenter, with back, forward and
 * refresh buttons. The presenter first passes the page model to setWebView and then calls
 * showWebView. showWebView installs the clients, enables JavaScript, resolves a relative URL
 * against the session base URL and loads it. The resolved URL is written back into the shared
 * model, so refresh reloads the same full address. CustomWebViewClient sets the buttons'
 * visibility each time a page starts loading, based on the WebView history at that moment.
 */
package com.cynovio.holmes.presentation.webview

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import com.cynovio.holmes.R
import com.cynovio.holmes.model.repo.WebView
import com.cynovio.holmes.presentation.BaseFragment
import com.mikepenz.iconics.view.IconicsImageView

/*
 * This Fragment class renders webView.
 */
class WebViewFragment : BaseFragment(), WebViewContract.View {
    override var presenter: WebViewContract.Presenter? = null

    private var webView: android.webkit.WebView? = null
    private var selectedWebView: WebView? = null
    private var btnBack: IconicsImageView? = null
    private var btnForward: IconicsImageView? = null
    private var btnRefresh: IconicsImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_web_view, container, false)
        webView = view.findViewById(R.id.report_webview)
        btnBack = view.findViewById(R.id.btn_back)
        btnForward = view.findViewById(R.id.btn_forward)
        btnRefresh = view.findViewById(R.id.btn_refresh)
        addListeners()
        return view
    }

    /**
     * Sets click listeners on the refresh, back and forward buttons.
     */
    private fun addListeners() {

        btnRefresh?.setOnClickListener{
            webView?.loadUrl(selectedWebView?.url ?: "")
        }

        // Steps back only when the WebView history has an earlier entry, and forward below only
        // when it has a later one.
        btnBack?.setOnClickListener{
            val canGoBack = webView?.canGoBack()
            if (canGoBack!!){
                webView?.goBack()
            }
        }

        btnForward?.setOnClickListener{
            val canGoForward = webView?.canGoForward()
            if (canGoForward!!){
                webView?.goForward()
            }
        }
    }

    /**
     * Set the WebView for display.
     */
    override fun setWebView(webView: WebView) {
        this.selectedWebView = webView
    }


    /**
     * Set WebViewClient, ChromeClient and load HTML URL in WebView.
     */
    override fun showWebView() {
        // The buttons are only found in onCreateView, so calling this before the view exists does
        // nothing and loads no page.
        if (btnBack == null || btnForward == null || btnRefresh == null) return
        webView?.setWebViewClient(
            CustomWebViewClient(btnBack!!, btnForward!!, btnRefresh!!)
        )
        webView?.settings?.javaScriptEnabled = true
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: android.webkit.WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Every progress callback sets the title to the loading text, and the page model's
                // name replaces it once progress reaches 100.
                activity?.title = "Loading...."
                if (newProgress == 100) {
                    activity?.title = selectedWebView?.name
                }
            }
        }
        // The resolved URL is stored back in the model so the refresh listener loads the full
        // address and not the relative one.
        selectedWebView?.url = setUrl(selectedWebView?.url)
        webView?.loadUrl(selectedWebView?.url ?: "")
    }


    /**
     * Set Baseurl if url doesnt contain baseurl if contains returns as it is.
     */
    private fun setUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        if (URLUtil.isValidUrl(url)) {
            return url
        }
        return if (url.startsWith("/")) {
            sessionPreferences.baseUrl + url
        } else {
            sessionPreferences.baseUrl + "/" + url
        }
    }

    /**
     * Custome WebViewClient class used to display buttons based browser status in web view.
     */
    class CustomWebViewClient(
        private val btnBack: IconicsImageView,
        private val btnForward: IconicsImageView,
        private val btnRefresh: IconicsImageView
    ) : WebViewClient() {
        /**
         * INVISIBLE hides a button but keeps its layout space. Refresh is shown only when the
         * history allows either direction, so it stays hidden on the first page.
         */
        override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: Bitmap?) {
            if (view?.canGoBack() == true) {
                btnBack.visibility = View.VISIBLE
            } else {
                btnBack.visibility = View.INVISIBLE
            }
            if (view?.canGoForward() == true) {
                btnForward.visibility = View.VISIBLE
            } else {
                btnForward.visibility = View.INVISIBLE
            }
            if (view?.canGoForward() == true || view?.canGoBack() == true) {
                btnRefresh.visibility = View.VISIBLE
            } else {
                btnRefresh.visibility = View.INVISIBLE
            }
            super.onPageStarted(view, url, favicon)
        }
    }
}
