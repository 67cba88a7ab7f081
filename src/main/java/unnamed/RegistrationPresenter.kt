/*
 * Presenter contract: request an OTP, continue registration, open legal pages or the website.
 */
package unnamed

import com.cynovio.holmes.commons.ui.mvp.BasePresenter

interface RegistrationPresenter : BasePresenter {
    fun requestOtp(phoneStr: String?)
    fun continueRegistration()
    fun showTermsAndConditions()
    fun showCormantWebsite()
    fun showPrivacyPolicy()
}
