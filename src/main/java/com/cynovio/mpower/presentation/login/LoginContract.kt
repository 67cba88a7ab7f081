/*
 * Defines the MVP contract for the login screen, split into four roles. The presenter drives the
 * View to show status, progress, OTP prompts and errors. User actions reach the Presenter, which
 * reports back through the View. Permission checks are separate from screen changes, which go
 * through the Navigator.
 */
package com.cynovio.mpower.presentation.login

import android.support.annotation.StringRes

import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView

interface LoginContract {

    interface View : BaseView<Presenter> {

        fun setStatus(status: Int)

        fun showRequestProgress(show: Boolean)

        /**
         * userKeys is nullable, so the OTP prompt must cope with there being no user key list to
         * choose from.
         */
        fun promptOtp(
            otpType: Int, phone: String,
            email: String, userKeys:
            List<LoginPresenter.UserKey>?
        )

        fun showSnackBarMessage(messageRes: Int)

        fun showApplicationError(message: String)

        /**
         * Two showLoginError overloads exist: this one takes a string resource id, the next takes
         * text that is already built.
         */
        fun showLoginError(@StringRes messageRes: Int)

        fun showLoginError(message: String)

        fun autoPopulateLastUserNameOrPassword(lastUsername: String, lastPassword: String?)

        fun showOtpError(message: String)

        fun hideOtpDialog()

        fun showGooglePlayServicesError()

        fun showCannotConnectToUrlError(url: String)

        fun hidePrivacyLinks()
    }

    interface Presenter : BasePresenter {

        /**
         * rememberMe defaults to true, so callers that omit it ask for the credentials to be
         * remembered.
         */
        fun login(username: String, password:String,
                  rememberMe: Boolean = true)

        fun validateOtp(otp: String)

        fun showPrivacyPolicy()

        fun showTermsAndCondition()

        /**
         * notify defaults to true; callers pass false to recover without the default notification
         * behaviour.
         */
        fun recoverPassword(email: String, notify: Boolean = true)

        fun goToLearnMore()

        fun goToRegistration()

        fun goToCormantSite()

        fun resendOtp()

        fun changeUserKey(userKey: String)
    }

    interface Permission {

        fun checkWifiPermission()

        fun checkLocationPermission()
    }

    interface Navigator {

        fun runStartUpIntentService()

        fun goToUrl(url: String)

        fun showConfigDownloadScreen()

        fun showChangePasswordScreen(authenticateModel: AuthenticateModel)

        fun showForgotPasswordScreen(username: String)

        fun showPrivacyPolicy()

        fun showTermsAndCondition()

    }
}
