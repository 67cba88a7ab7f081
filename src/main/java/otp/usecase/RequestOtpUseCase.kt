/*
 * Normalizes the mobile number in an OTP request and, if anything usable remains, asks the license
 * service for a one-time password, passing itself as the service's callback. The service later
 * answers through onSuccess or onFailure, which update the shared session values and then forward
 * the outcome to useCaseCallback.
 */
package otp.usecase

import android.text.TextUtils
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.ireport.SessionValuesDataSource as IReportSessionValuesDataSource
import com.cynovio.mpower.data.api.model.OTPRequest
import com.cynovio.mpower.data.api.model.OTPRequestResponse
import com.cynovio.mpower.data.api.web.LicenseService
import com.cynovio.mpower.presentation.registration.exception.InvalidMobileNumberException
import java.util.regex.Pattern

class RequestOtpUseCase(
    private val licenseService: LicenseService,
    private val sessionValuesDataSource: SessionValuesDataSource,
    private val ireportSessionValuesDataSource: IReportSessionValuesDataSource) :
    UseCase<UseCaseRequest<OTPRequest>, UseCaseResponse<OTPRequestResponse>>(), LoadDataCallback<OTPRequestResponse> {

    companion object {
        val TAG = RequestOtpUseCase::class.java.simpleName
    }

    override fun executeUseCase(requestValues: UseCaseRequest<OTPRequest>) {

        Logger.i(TAG, "User requesting for OTP.")

        // The IReport session source receives the raw userKey below, before any cleanup.
        val requestValue: OTPRequest = requestValues.requestValue
        var mobileNumber = requestValues.requestValue.userKey

        // Save mobile number
        ireportSessionValuesDataSource.setMobileNumber(requestValue.userKey)

        // Cleanup number if entered incorrectly
        if (mobileNumber != null) {

            val pattern = Pattern.compile("[^0-9]")
            var matcher = pattern.matcher(mobileNumber)
            // Strips every non-digit, including a typed plus, so "0917-123 4567" becomes
            // "09171234567".
            mobileNumber = matcher.replaceAll("")

            if (mobileNumber.isNotEmpty() && mobileNumber.startsWith("0")) {
                // Leading zero is replaced by the +63 country code
                matcher = Pattern.compile("0").matcher(mobileNumber)
                // Only the leading zero is replaced, so "09171234567" becomes "+639171234567".
                mobileNumber = matcher.replaceFirst("+63")
            } else if (!TextUtils.isEmpty(mobileNumber)) {
                // Other digit strings are taken as already holding a country code, so
                // "639171234567" only gains the plus.
                mobileNumber = "+" + mobileNumber
            }

        }

        // Null input, or input with no digits such as "abc", fails here without any service call.
        if (mobileNumber != null && !mobileNumber.isEmpty()) {

            requestValue.userKey = mobileNumber
            licenseService.requestOTP(requestValue, this)
        } else {
            useCaseCallback?.onFailure(
                InvalidMobileNumberException("Invalid mobile number.")
            )
        }
    }

    override fun onFailure(e: Exception) {
        Logger.e(TAG, "OTP request failed.")
        // Clears the request id so none from an earlier request outlives this failure.
        sessionValuesDataSource.otpRequestId = HolmesPreferences.EMPTY_STRING
        useCaseCallback?.onFailure(e)
    }

    override fun onSuccess(response: OTPRequestResponse?) {

        Logger.i(TAG, "OTP successfully requested.")

        // Stores the returned request id and copies the request's user key into both userKey and
        // lastUserName.
        requestValues?.apply {
            sessionValuesDataSource.otpRequestId = response?.requestId
            sessionValuesDataSource.userKey = requestValue.userKey!!
            sessionValuesDataSource.lastUserName = requestValue.userKey!!
        }
        useCaseCallback?.onSuccess(UseCaseResponse(response))
    }
}
