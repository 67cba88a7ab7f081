/*
 * Shows the forgot-password web page in a WebView and reports page starts, page loads and
 * main-frame errors to the presenter, which decides what to do with them. The presenter attaches
 * itself through the presenter property, is started once the view is inflated and is stopped in
 * onStop. The presenter then drives the fragment through showWebView, hideWebView, reload and
 * showError. The retry button in the error view asks the presenter to reload, and the presenter
 * calls back into reload here.
 */
package com.cynovio.mpower.presentation.forgotpassword

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cynovio.holmes.commons.ui.widget.extensions.view.setDisplayed
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.presentation.BaseFragment
import com.cynovio.mpower.R

/**
 * This is a custom webView Fragment that can show pages and pass events to the presenter, in order
 * to decide how to proceed. It also allows reloading.
 */
class ForgotPasswordFragment : BaseFragment(), ForgotPasswordContract.View {

    /**
     * Set by the presenter's init block; while it is null, every callback and the retry button do
     * nothing.
     */
    override var presenter: ForgotPasswordContract.Presenter? = null

    private var webView: WebView? = null

    private var progressView: LinearLayout? = null

    private var errorView: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_forgot_password, container, false)

        webView = view.findViewById(R.id.webview)
        errorView = view.findViewById(R.id.error_view)

        errorView?.findViewById<Button>(R.id.btn_retry)?.setOnClickListener { presenter?.reload() }

        // start loads the recovery page through showWebView, so webView has to be looked up before
        // this call.
        presenter?.start()
        return view
    }

    override fun onStop() {
        super.onStop()
        // Stopping clears the presenter's last loaded URL, so a page seen before onStop is not
        // compared against later navigation.
        presenter?.stop()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun showWebView(url: String) {
        // The custom client is installed on each call, so page and error events for the loaded URL
        // reach the presenter.
        webView?.run {
            setDisplayed(true)
            webViewClient = customClient
            settings?.javaScriptEnabled = true
            loadUrl(url)
        }
    }

    override fun hideWebView() {
        webView?.run { setDisplayed(false) }
    }

    override fun reload() {
        // Both reload and showError do nothing while the fragment is not visible, so a retry or
        // error that arrives then leaves the views unchanged.
        if (!isVisible) return
        errorView?.setDisplayed(false)
        webView?.setDisplayed(true)
        webView?.reload()
    }

    override fun showError(messageId: Int) {
        if (!isVisible) return
        errorView?.setDisplayed(true)
        val text = getText(messageId)
        errorView?.findViewById<TextView>(R.id.error_message)?.text = text
    }

    override fun showNetworkRequestProgress(show: Boolean) {
        progressView?.setDisplayed(show)
    }

    /**
     * The callbacks read presenter when they run, not when this object is created, so a presenter
     * attached later still receives them.
     */
    private val customClient = object : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            url?.let { presenter?.onPageStarted(url) }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            url?.let { presenter?.onPageLoaded(url) }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?,
                                     error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Errors for sub-resources are ignored; only main-frame failures, or ones without a
            // request, reach the presenter.
            if (request?.isForMainFrame == false) return
            val networkAvailable = context?.let { DeviceManager.isNetworkAvailable(it) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // anything below MARSHMALLOW cannot handle error codes properly
                presenter?.onError(networkAvailable, error?.errorCode)
            } else {
                presenter?.onError(DeviceManager.isNetworkAvailable(requireContext()))
            }
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?,
                                         errorResponse: WebResourceResponse?) {
            super.onReceivedHttpError(view, request, errorResponse)
            if (request?.isForMainFrame == false) return
            val networkAvailable = context?.let { DeviceManager.isNetworkAvailable(it) }
            // we only need to handle errors if fragment is visible and if the response is HTML content
            if (isVisible && errorResponse?.mimeType?.contains("text/html") == true) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    presenter?.onError(networkAvailable, errorResponse.statusCode)
                } else {
                    presenter?.onError(networkAvailable) // anything below LOLLIPOP cannot handle error codes properly
                }
            }
        }
    }

    companion object {
        val TAG: String = ForgotPasswordFragment::class.java.simpleName
    }
}
