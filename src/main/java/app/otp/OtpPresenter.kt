/*
 * Drives the OTP screen. It either validates a code the user entered or requests a new one,
 * through use cases run by a UseCaseHandler, and turns each outcome into RegistrationView calls or
 * navigator screens. Each request shows the progress overlay first, and both its success and error
 * callbacks hide the overlay before anything else. The view must be an OtpFragment, because
 * construction registers this presenter on it.
 */
package app.otp

import android.text.TextUtils
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.ResourceUtil
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.ireport.SessionValuesDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.mpower.data.api.model.OTPRequest
import com.cynovio.mpower.data.api.model.OTPRequestResponse
import com.cynovio.mpower.data.api.model.OTPValidationRequest
import com.cynovio.mpower.data.api.model.ireport.AuthTenantModel
import unnamed.RegistrationNavigator
import unnamed.RegistrationPresenter
import unnamed.RegistrationView

class OtpPresenter(private val view: RegistrationView, private val navigator: RegistrationNavigator, private val requestOtpUseCase: UseCase<UseCaseRequest<OTPRequest>, UseCaseResponse<OTPRequestResponse>>,
                   private val validateOtpUseCase: UseCase<UseCaseRequest<OTPValidationRequest>, UseCaseResponse<AuthTenantModel>>,
                   private val useCaseHandler: UseCaseHandler,
                   private val iReportSessionValuesDataSource: SessionValuesDataSource,
                   private val sessionValuesDataSource: com.cynovio.holmes.data.source.SessionValuesDataSource,
                   private val remoteConfigDataSource: RemoteConfigDataSource) : RegistrationPresenter {

    /**
     * The cast throws if the view is not an OtpFragment; after this line the fragment's buttons
     * and links reach this presenter.
     */
    init {
        (view as OtpFragment).presenter = this
    }

    override fun start() {
    }

    override fun stop() {
    }


    /**
     * Validates the one time password entered by the user with the server
     *
     * @param otp The OTP specified by the user
     */
    override fun requestOtp(otp: String?) {
        // A null or empty code never reaches the server; the view only marks the field.
        if (TextUtils.isEmpty(otp)) {
            view.hideProgress()
            return
        }
        view.showProgress()
        view.showOtpRequestResult(true, OtpType.VALIDATE)
        // Combines the code with the request id and user key held in session values and the client
        // id and secret from remote config.
        val otpRequest = OTPValidationRequest(otp, sessionValuesDataSource.otpRequestId,
                sessionValuesDataSource.userKey, remoteConfigDataSource.authClientId,
                remoteConfigDataSource.authClientSecret)
        useCaseHandler.execute(validateOtpUseCase, UseCaseRequest(otpRequest), { onSuccess ->
            view.showOtpRequestResult(false, OtpType.VALIDATE)
            navigator.showConfigDownloadScreen()
        }, { error ->
            view.showOtpRequestResult(false, OtpType.VALIDATE)
            // Only a NetworkException produces a message; any other failure just hides the
            // overlay.
            if (error is NetworkException) {
                if ("otp_invalid" == error.errorCode) {
                    view.showRetry()
                } else if ("otp_expired" == error.errorCode) {
                    view.showPermissionRationale()
                }
                // Every non-empty code, otp_invalid and otp_expired included, is also looked up as
                // a string resource of that name and shown, so those two codes each lead to two
                // snackbars.
                if (!TextUtils.isEmpty(error.errorCode)) {
                    val errorMessage = ResourceUtil.getString(LocationAwareApplication.context, error.errorCode!!)
                    view.showPhoneError(errorMessage)
                }
            }
        })
    }

    /**
     * Continue registration by retrying the OTP request
     */
    override fun continueRegistration() {
        view.showOtpRequestResult(true, OtpType.REQUEST_NEW)
        // The mobile number comes from iReportSessionValuesDataSource, while validation reads its
        // values from sessionValuesDataSource.
        val otpRequest = OTPRequest(iReportSessionValuesDataSource.mobileNumber, remoteConfigDataSource.authClientId,
                remoteConfigDataSource.authClientSecret)
        useCaseHandler.execute(requestOtpUseCase, UseCaseRequest(otpRequest), {
            view.showOtpRequestResult(false, OtpType.REQUEST_NEW)
            // On success the field is cleared so the user can type the newly sent code.
            view.showNumberEntry()
        }, { error ->
            view.showOtpRequestResult(false, OtpType.REQUEST_NEW)
            if (error is NetworkException) {
                if (!TextUtils.isEmpty(error.errorCode)) {
                    // Error codes are resolved as string resource names against the application
                    // context.
                    view.showMessage(ResourceUtil.getString(LocationAwareApplication.context, error.errorCode!!))
                }
            }
        })
    }

    /**
     * Opens the website
     */
    override fun showCormantWebsite() {
        navigator.showCormantWebsite()
    }

    /**
     * Opens the privacy policy screen
     */
    override fun showPrivacyPolicy() {
        navigator.showPrivacyPolicyScreen()
    }

    /**
     * Opens the Terms and conditions screen
     */
    override fun showTermsAndConditions() {
        navigator.showTermsAndConditions()
    }
}
