/*
 * Builds the server's password-recovery URL for the fragment, then follows the WebView's
 * navigation to decide when to send the user back to the mobile login and with which message.
 * lastLoadedUrl links the callbacks: onPageLoaded records the finished page, onPageStarted
 * compares the next navigation against it, and stop clears it. Load failures hide the WebView and
 * are mapped to one error message.
 */
package com.cynovio.mpower.presentation.forgotpassword

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.security.AESCryptor
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.mpower.R
import com.cynovio.mpower.util.Injection

/**
 * This is the presenter keeping track of the Forgot Password process.
 * As a convention the presenter is responsible to check for potential errors in the screens that
 * it gets shown.
 */
class ForgotPasswordPresenter(
    private val view: ForgotPasswordContract.View,
    private val navigator: ForgotPasswordContract.Navigator,
    private val userName: String?,
    private val sessionValuesDataSource: SessionValuesDataSource = Injection.provideSessionValuesDataSource()
) : ForgotPasswordContract.Presenter {

    private val encryptor = AESCryptor()

    private var lastLoadedUrl: String? = null

    init {
        view.presenter = this
    }

    override fun start() {
        loadPasswordRecoveryScreen()
    }

    override fun stop() {
        lastLoadedUrl = null
    }

    /**
     * Loads the password recovery screen from the server at the session's base URL, passing the
     * encrypted user name.
     */
    private fun loadPasswordRecoveryScreen() {
        val encryptedUser = encryptor.encrypt(userName)
        // The encrypted user name is placed into the query string exactly as the encryptor returns
        // it.
        val passwordRecoveryUrl = "${sessionValuesDataSource.baseUrl}/Account/ForgotPassword?username=$encryptedUser"
        view.showWebView(passwordRecoveryUrl)
    }

    override fun cancelForgotPassword() {
        navigator.showLoginScreen(R.string.toast_forgot_password_cancelled)
    }

    override fun reload() {
        view.reload()
    }

    override fun onPageStarted(url: String) {
        when {
            // The login check comes first, so any page under /Account/Login cancels the flow, even
            // right after the change-password page.
            url.contains("/Account/Login") -> {
                Logger.i(TAG, "User clicked on login link. Redirecting to mobile login instead.")
                navigator.showLoginScreen(R.string.toast_forgot_password_cancelled)
            }
            // Success is detected when the user leaves the change page. With lastLoadedUrl
            // ".../ChangePasswordOnLogin" and a new start at ".../Home", the success message is
            // shown. A start at ".../RecoverPassword" or at the same URL again shows nothing.
            lastLoadedUrl != url -> {
                lastLoadedUrl?.let {
                    if (it.contains("ChangePasswordOnLogin")
                            && !url.contains("RecoverPassword")
                            && !url.contains("ForgotPassword")) {
                        Logger.i(TAG, "User successfully changed password. Redirecting to mobile login.")
                        navigator.showLoginScreen(R.string.toast_change_password_successful)
                    }
                }
            }
        }
    }

    override fun onPageLoaded(url: String) {
        // Only finished loads are recorded, so a page that starts but never finishes does not
        // become the reference for the next comparison.
        lastLoadedUrl = url
    }

    override fun onError(networkAvailable: Boolean?, errorCode: Int?) {
        // The WebView is hidden before any message is chosen.
        view.hideWebView()
        Logger.e(TAG, "Error occurred while recovering password, errorCode: $errorCode")
        // HTTP status codes and WebViewClient error codes
        when (errorCode) {
            // Example: HTTP 500 and 404 each choose their own message. A call without a code uses
            // 0 and falls to the inner branch, which shows no-internet only when networkAvailable
            // is false and the server-error message otherwise, null included.
            500 -> view.showError(R.string.error_message_server_error)
            404 -> view.showError(R.string.error_message_page_not_found)
            -2 -> view.showError(R.string.error_message_server_unreachable)
            -12 -> view.showError(R.string.error_message_server_unreachable)
            -8 -> view.showError(R.string.error_message_time_out)
            -5 -> view.showError(R.string.error_message_proxy_authentication)
            else -> when (networkAvailable) {
                false -> view.showError(R.string.error_message_no_internet)
                else -> view.showError(R.string.error_message_server_error)
            }
        }
    }

    override fun retryForgotPassword() {
        loadPasswordRecoveryScreen()
    }

    companion object {
        val TAG: String = ForgotPasswordPresenter::class.java.simpleName
    }
}
