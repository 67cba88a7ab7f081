package com.cynovio.mpower.presentation.forgotpassword

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView

/**
 * This specifies the contract between the view and the presenter of the [ForgotPasswordFragment].
 */
interface ForgotPasswordContract {

    /**
     * Navigation interface
     */
    interface Navigator {
        /**
         * messageId is a string resource shown by the login screen to explain why the flow ended.
         */
        fun showLoginScreen(messageId: Int)
    }

    /**
     * Views interface for [ForgotPasswordPresenter]
     */
    interface View : BaseView<Presenter?> {

        /**
         * Pass it a reference to the page to show.
         */
        fun showWebView(url: String)

        /**
         * When desired the WebView can be hidden. In particular when there is an error with the initial
         * request a WebView with prerendered error page would be shown instead of a WebView with the
         * Change Password page.
         */
        fun hideWebView()

        /**
         * If desired the WebView can be reloaded by calling this method.
         */
        fun reload()

        /**
         * Shows errors with provided text.
         *
         * @param messageId the resource id of the error message
         */
        fun showError(messageId: Int)

        /**
         * Depending on the status of the network request progress indicator can be de/activated
         *
         * @param show whether the indicator should be shown or not
         */
        fun showNetworkRequestProgress(show: Boolean)
    }

    /**
     * Presenter interface of [ForgotPasswordPresenter].
     */
    interface Presenter : BasePresenter {

        /**
         * Called by the view once its layout is inflated, so it may load the first page straight
         * away.
         */
        override fun start()

        /**
         * Called from the fragment's onStop; it clears page-tracking state so the next page start
         * is not compared with a page from before.
         */
        override fun stop()

        /**
         * Redirects to the Login screen and informs the user that the password change has been cancelled.
         */
        fun cancelForgotPassword()

        /**
         * Called when the web view starts loading the given URL.
         */
        fun onPageStarted(url: String)

        /**
         * Called when the web view has finished loading the given URL.
         */
        fun onPageLoaded(url: String)

        /**
         * Invoked when the page should be reloaded. This is the case when the user presses
         * on the reload button of a failed page load.
         */
        fun reload()

        /**
         * Inform the user of an error that has occurred when changing the password. The type of error is
         * determined by examining the provided [networkAvailable] and [errorCode].
         *
         * @param networkAvailable indicates if network is available
         * @param errorCode the error code of the failed request, if any
         */
        fun onError(networkAvailable: Boolean?, errorCode: Int? = 0)

        /**
         * Retry to perform the password change.
         */
        fun retryForgotPassword()

    }

}
