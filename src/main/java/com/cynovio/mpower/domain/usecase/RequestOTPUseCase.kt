/*
 * Requests a one-time password for a user key and checks the reply. The reply must carry either a
 * device id with tenant key and URL, which registers the device at once, or a target user key with
 * a request id for a later OTP step. Session values are written before the success callback only
 * in the device id case. Otherwise the response is handed back unchanged.
 */
package com.cynovio.mpower.domain.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.util.NetworkUtil
import com.cynovio.mpower.data.api.model.OTPRequest
import com.cynovio.mpower.data.api.model.OTPRequestResponse
import com.cynovio.mpower.data.api.web.LicenseService

class RequestOTPUseCase(private val licenseService: LicenseService, private val sessionValuesDataSource: SessionValuesDataSource) : UseCase<UseCaseRequest<OTPRequest>, UseCaseResponse<OTPRequestResponse>>() {

    companion object {
        internal val TAG = RequestOTPUseCase::class.java.simpleName
    }

    override fun executeUseCase(request: UseCaseRequest<OTPRequest>) {
        val model = request.getRequestValue()
        // Blank credentials fail at once without contacting the service.
        if (hasMissingRequiredRequestFields(model)) {
            useCaseCallback?.onFailure(Exception("user key, client id or client secret is blank or empty."))
            return
        }

        licenseService.requestOTP(model, object : LoadDataCallback<OTPRequestResponse> {
            override fun onFailure(e: Exception) {
                // Service failures are forwarded as they are, with no retry or session change.
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(response: OTPRequestResponse?) {
                //either a device id or a target user key is expected
                val deviceId = response?.deviceId
                val targetUserKey = response?.targetUserKey
                // Because && binds tighter than ||, this fails only on a null response or when
                // both values are blank. For example, device id "" with target user key "abc"
                // passes on.
                if (response == null || deviceId.isNullOrBlank() && targetUserKey.isNullOrBlank()) {
                    useCaseCallback?.onFailure(Exception("Unexpected error occurred request id and target user key is blank. Check Authenticate.ph"))
                    return
                }

                //a target user key needs a request id
                if (!targetUserKey.isNullOrBlank() && hasMissingByPassOTPFieldDisabled(response)) {
                    useCaseCallback?.onFailure(Exception("Unexpected error occurred request id is missing. Check Authenticate.ph"))
                    return
                }

                //a device id needs the tenant key and tenant url
                if (!deviceId.isNullOrBlank() && hasMissingByPassOTPFieldEnabled(response)) {
                    useCaseCallback?.onFailure(Exception("Unexpected error occurred tenant key or tenant url is missing. Check Authenticate.ph"))
                    return
                }

                //set session prefs and return
                if (!deviceId.isNullOrBlank()) {
                    Logger.i(TAG, "User registered with device id: $this")
                    // The non-null assertions below rely on the tenant key and URL checks above.
                    // tenantName is stored as received and may be null.
                    sessionValuesDataSource.lastUserName = model.userKey
                    sessionValuesDataSource.deviceId = response.deviceId!!
                    sessionValuesDataSource.tenantKey = response.tenantKey!!
                    sessionValuesDataSource.tenantName = response.tenantName
                    sessionValuesDataSource.baseUrl = NetworkUtil.cleanBaseUrl(response.tenantUrl!!)
                }

                //return response
                useCaseCallback?.onSuccess(UseCaseResponse(response))
            }
        })
    }

    /**
     * Requires user key, client id and client secret to be non-blank.
     */
    private fun hasMissingRequiredRequestFields(request: OTPRequest): Boolean {
        var isMissingFields = false
        if (request.userKey.isNullOrBlank()
                || request.clientId.isNullOrBlank()
                || request.clientSecret.isNullOrBlank()) {
            isMissingFields = true
        }
        return isMissingFields
    }

    /**
     * Requires both request id and target user key. It is called only when the target user key is
     * already known to be non-blank.
     */
    private fun hasMissingByPassOTPFieldDisabled(response: OTPRequestResponse?): Boolean {
        var isMissingFields = false
        if (response?.requestId.isNullOrBlank()
                || response?.targetUserKey.isNullOrBlank()) {
            isMissingFields = true
        }
        return isMissingFields
    }

    /**
     * Requires device id, tenant key and tenant URL, the values the session update dereferences.
     */
    private fun hasMissingByPassOTPFieldEnabled(response: OTPRequestResponse?): Boolean {
        var isMissingFields = false
        if (response?.deviceId.isNullOrBlank()
                || response?.tenantKey.isNullOrBlank()
                || response?.tenantUrl.isNullOrBlank()) {
            isMissingFields = true
        }
        return isMissingFields
    }
}
