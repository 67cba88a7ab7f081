/*
 * Validates a one-time password through the license service. On a complete reply it stores the
 * device id, tenant key, tenant name, cleaned tenant URL and the request's user name in the
 * session values, tags the logger with the tenant details, then reports success. A blank request
 * field, a null or incomplete reply, or a service error each go to useCaseCallback.onFailure with
 * no session writes. The session is updated from inside the service callback, not synchronously in
 * executeUseCase.
 */
package com.cynovio.mpower.domain.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.util.NetworkUtil
import com.cynovio.mpower.data.api.model.OTPValidationRequest
import com.cynovio.mpower.data.api.model.OTPValidationResponse
import com.cynovio.mpower.data.api.web.LicenseService

class ValidateOTPUseCase(
    private val licenseService: LicenseService,
    private val sessionValuesDataSource: SessionValuesDataSource) : UseCase<UseCaseRequest<OTPValidationRequest>, UseCaseResponse<OTPValidationResponse>>() {

    companion object {
        private val TAG = ValidateOTPUseCase::class.java.simpleName
    }

    /**
     * True when any of the five fields the service call needs is null, empty or whitespace only;
     * userName is not checked here even though the success path stores it.
     */
    private fun hasMissingRequiredRequestFields(request: OTPValidationRequest): Boolean {
        return request.otp.isNullOrBlank()
                || request.otpRequestId.isNullOrBlank()
                || request.userKey.isNullOrBlank()
                || request.clientId.isNullOrBlank()
                || request.clientSecret.isNullOrBlank()
    }

    private fun hasMissingRequiredResponseFields(response: OTPValidationResponse): Boolean {
        return response.deviceId.isNullOrBlank()
                || response.tenantKey.isNullOrBlank()
                || response.tenantUrl.isNullOrBlank()
    }

    override fun executeUseCase(requestValues: UseCaseRequest<OTPValidationRequest>) {
        val registrationModel = requestValues.requestValue

        if (hasMissingRequiredRequestFields(registrationModel)) {
            useCaseCallback?.onFailure(Exception("OTP or OTP request id or User key, Client id, or Client secret is null or blank."))
            return
        }

        licenseService.validateOTP(registrationModel, object : LoadDataCallback<OTPValidationResponse> {
            override fun onSuccess(response: OTPValidationResponse?) {
                // A null reply fails with the same message as a reply that is missing fields.
                if (response == null || hasMissingRequiredResponseFields(response)) {
                    useCaseCallback?.onFailure(Exception("Device id or Tenant key or Tenant url from response is null or blank."))
                } else {
                    // The field check above has already rejected a null tenantUrl, so this
                    // assertion holds; the cleaned URL, not the raw one, is what gets compared,
                    // stored and logged.
                    val baseUrl = NetworkUtil.cleanBaseUrl(response.tenantUrl!!)
                    // Read before the assignment below so the log line can show the old value next
                    // to the new one.
                    if (sessionValuesDataSource.baseUrl != baseUrl) {
                        Logger.i(TAG, "BaseUrl updated from ${sessionValuesDataSource.baseUrl} to $baseUrl")
                    }
                    sessionValuesDataSource.lastUserName = registrationModel.userName
                    sessionValuesDataSource.baseUrl = baseUrl
                    sessionValuesDataSource.deviceId = response.deviceId
                    sessionValuesDataSource.tenantKey = response.tenantKey!!
                    sessionValuesDataSource.tenantName = response.tenantName

                    // Attach device and tenant details to the logger
                    Logger.setDeviceInfo("device_id", response.deviceId)
                    Logger.setDeviceInfo("tenant_url", baseUrl)
                    Logger.setDeviceInfo("tenant_key", response.tenantKey)
                    Logger.setDeviceInfo("tenant_name", response.tenantName)

                    // Called only after every session value and logger tag is set, so a listener
                    // reading the session sees the new tenant.
                    useCaseCallback?.onSuccess(UseCaseResponse(response))
                }
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }
}
