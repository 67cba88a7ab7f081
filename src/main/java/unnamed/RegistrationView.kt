/*
 * Screen contract the presenter drives: progress, phone errors, messages, number entry, retry, OTP
 * result, permission rationale.
 */
package unnamed

import app.otp.OtpType
import com.cynovio.holmes.commons.ui.mvp.BaseView

interface RegistrationView : BaseView<RegistrationPresenter> {
    fun showProgress()
    fun showPhoneError(message: String)
    fun showMessage(message: String)
    fun hideProgress()
    fun showNumberEntry()
    fun showRetry()
    fun showOtpRequestResult(success: Boolean, message: OtpType?)
    fun showPermissionRationale()
}
