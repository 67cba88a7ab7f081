/*
 * requestOtp stores a valid number in phone and then either continues at once or waits for the
 * permission answer, which comes back through onPermissionResult. continueRegistration builds the
 * OTPRequest from phone and the client id and secret in remote config, then runs it on the
 * UseCaseHandler. Both callbacks first hide progress. Success opens the OTP screen through the
 * router. Failure is sorted into a field error, a server message or a retry Snackbar.
 */
package app.registration

import android.Manifest
import android.util.Patterns
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.ResourceUtil
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.mpower.R
import com.cynovio.mpower.data.api.model.OTPRequest
import com.cynovio.mpower.data.api.model.OTPRequestResponse
import com.cynovio.mpower.presentation.registration.exception.InvalidMobileNumberException
import unnamed.RegistrationPresenter
import unnamed.RegistrationView

/**
 * Number entry: checks the number, asks for the phone-state permission (request code 301), then
 * requests an OTP for the number and opens the OTP entry.
 */
class RegistrationPresenterImpl(private val view: RegistrationView,
                                private val router: RegistrationRouter,
                                private val permissionProvider: PermissionProvider,
                                private val links: ExternalLinks,
                                private val requestOtpUseCase: UseCase<UseCaseRequest<OTPRequest>, UseCaseResponse<OTPRequestResponse>>,
                                private val useCaseHandler: UseCaseHandler,
                                private val remoteConfig: RemoteConfigDataSource) : RegistrationPresenter, PermissionPresenter {

    /**
     * Set only after a number passes both checks. Retry and the permission path reuse it, so a
     * later edit of the field is not sent until requestOtp runs again.
     */
    private var phone: String? = null

    init {
        // Attaches itself as soon as it is built, so the fragment's taps reach this presenter
        // without a separate binding step.
        view.presenter = this
    }

    override fun start() {
        view.showNumberEntry()
    }

    override fun stop() {
    }

    override fun requestOtp(phoneStr: String?) {
        val context = LocationAwareApplication.context
        // Trimming first makes all-space input count as empty and keeps surrounding spaces out of
        // the pattern check and the request.
        val number = phoneStr?.trim()
        if (number.isNullOrEmpty()) {
            view.showPhoneError(context.getString(R.string.error_empty_mobile_number))
            return
        }
        // Patterns.PHONE accepts separators, so "12-34" passes while "12ab" fails. The server can
        // still refuse the number, which comes back as InvalidMobileNumberException.
        if (!Patterns.PHONE.matcher(number).matches()) {
            view.showPhoneError(context.getString(R.string.error_invalid_mobile_number))
            return
        }
        // Stored before the permission branch, because onPermissionResult gets no number and
        // continueRegistration reads this field.
        phone = number
        if (permissionProvider.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            continueRegistration()
        } else {
            // The provider shows the rationale text; its answer arrives later through
            // onPermissionResult, so nothing else happens here.
            permissionProvider.requestPermissions(context.getString(R.string.rationale_phone_state), 301,
                    Manifest.permission.READ_PHONE_STATE)
        }
    }

    override fun onPermissionResult(granted: Boolean) {
        // A refusal keeps phone set; the next tap on the request button checks and asks for the
        // permission again.
        if (granted) continueRegistration() else view.showPermissionRationale()
    }

    override fun continueRegistration() {
        // The button stays disabled until a callback calls hideProgress, so a second request
        // cannot start in between.
        view.showProgress()
        // Relies on phone set by requestOtp; the client id and secret are read from remote config
        // on every call.
        val request = OTPRequest(phone, remoteConfig.authClientId, remoteConfig.authClientSecret)
        useCaseHandler.execute(requestOtpUseCase, UseCaseRequest(request), {
            view.hideProgress()
            view.showOtpRequestResult(true, null)
            router.showOtpInputScreen()
        }, { error ->
            view.hideProgress()
            view.showOtpRequestResult(false, null)
            val context = LocationAwareApplication.context
            // The order decides the outcome. For a NetworkException, a failing text look-up for
            // its code plus a non-null message shows the server's message. For example, code "E42"
            // with no matching text and message "Blocked" shows "Blocked". A code whose text is
            // found shows that text. Every other error offers retry.
            when {
                error is InvalidMobileNumberException ->
                    view.showPhoneError(context.getString(R.string.error_invalid_mobile_number))
                // a server code without a text of its own shows the server's explanation
                error is NetworkException && error.message != null &&
                        runCatching { context.getString(ResourceUtil.getStringResId(context, error.errorCode.orEmpty())) }.isFailure ->
                    view.showMessage(error.message!!)
                // Reached when the code's text was found or when the server sent no message.
                error is NetworkException && !error.errorCode.isNullOrEmpty() ->
                    view.showMessage(ResourceUtil.getString(context, error.errorCode!!))
                else -> view.showRetry()
            }
        })
    }

    /**
     * The three link methods only pass through to ExternalLinks and keep no state.
     */
    override fun showTermsAndConditions() {
        links.showTermsAndConditions()
    }

    override fun showCormantWebsite() {
        links.showCormantWebsite()
    }

    override fun showPrivacyPolicy() {
        links.showPrivacyPolicyScreen()
    }
}
