/*
 * Checks whether this device is still registered by sending its credentials to the license
 * service, then keeps the session's tenant URL, key and name in step with the reply.
 * executeUseCase first validates the request, then calls authenticate. The callback either clears
 * the stored device id when the server reports the device as unregistered, reports a null success
 * for other failures, or updates the shared session values before passing the response on.
 */
package com.cynovio.mpower.domain.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.util.NetworkUtil
import com.cynovio.mpower.data.api.model.RegistrationCheckRequest
import com.cynovio.mpower.data.api.model.RegistrationCheckResponse
import com.cynovio.mpower.data.api.web.LicenseService

import java.net.HttpURLConnection

class RegistrationCheckUseCase(private val licenseService: LicenseService,
                               sessionPreferences: SessionValuesDataSource) : UseCase<UseCaseRequest<RegistrationCheckRequest>,
        UseCaseResponse<RegistrationCheckResponse>>() {

    private val sessionPreferences: SessionValuesDataSource =
            sessionPreferences


    companion object {
        private val TAG: String = RegistrationCheckUseCase::class.java.simpleName
    }

    /**
     * Returns true when any of device id, client id or client secret is null or blank, which stops
     * the check before any network call.
     */
    private fun hasMissingRequiredRequestFields(request: RegistrationCheckRequest): Boolean {
        var isMissingFields = false
        if (request.deviceId.isNullOrBlank()
                || request.clientId.isNullOrBlank()
                || request.clientSecret.isNullOrBlank()) {
            isMissingFields = true
        }
        return isMissingFields
    }

    /**
     * All three tenant values are required, because a success reply missing any of them is turned
     * into a failure and the later non-null assertions rely on this check.
     */
    private fun hasMissingRequiredResponseFields(response: RegistrationCheckResponse): Boolean {
        var isMissingFields = false
        if (response.tenantKey.isNullOrBlank()
                || response.tenantUrl.isNullOrBlank()
                || response.tenantName.isNullOrBlank()) {
            isMissingFields = true
        }
        return isMissingFields
    }

    /**
     * Treats HTTP 400, or HTTP 404 with a JSON content type, as an unregistered device.
     */
    private fun isUnregistered(e: NetworkException): Boolean {
        var isUnregistered = false
        // Any other code, for example 500, leaves the result false and sends the failure down the
        // generic path.
        when (e.httpResponseCode) {
            HttpURLConnection.HTTP_BAD_REQUEST -> isUnregistered = true
            HttpURLConnection.HTTP_NOT_FOUND -> {
                // A content type such as "application/json" counts as unregistered, while a 404
                // with a null or HTML content type does not.
                if (e.contentType
                                ?.endsWith("json") == true) {
                    isUnregistered = true
                }
            }
        }

        return isUnregistered
    }

    override fun executeUseCase(request: UseCaseRequest<RegistrationCheckRequest>) {
        val authModel = request.getRequestValue()
        if (hasMissingRequiredRequestFields(authModel)) {
            this.useCaseCallback?.onFailure(Exception("Device id, client id, client secret is null or blank."))
            return
        }

        Logger.i(TAG, "Verifying credentials for '${authModel.userName}'")
        licenseService.authenticate(authModel, object : LoadDataCallback<RegistrationCheckResponse> {
            override fun onFailure(e: Exception) {
                if (e is NetworkException && isUnregistered(e)) {
                    Logger.w(TAG, "User no longer registered.", e)
                    // Clearing the device id is the only session change made on failure, and it
                    // happens before the caller is notified.
                    sessionPreferences.deviceId = null
                    this@RegistrationCheckUseCase.useCaseCallback?.onFailure(e)
                    return
                }

                // Every other failure, such as a timeout, a 5xx error or a non-JSON 404, is
                // reported as success with a null response, and session values stay untouched.
                this@RegistrationCheckUseCase.useCaseCallback?.onSuccess(null)
            }

            override fun onSuccess(response: RegistrationCheckResponse?) {
                if (response == null || hasMissingRequiredResponseFields(response)) {
                    this@RegistrationCheckUseCase.useCaseCallback?.onFailure(Exception("Unexpected error occurred tenant url or tenant key is empty."))
                    return
                }

                //user registered check if anything changed since last login
                val baseUrl = NetworkUtil.cleanBaseUrl(response.tenantUrl!!)
                val tenantKey = response.tenantKey
                val tenantName = response.tenantName
                // The comparison uses the cleaned URL, the same form that gets stored, so an
                // unchanged tenant does not cause a rewrite on every check.
                if (sessionPreferences.baseUrl != baseUrl
                        || sessionPreferences.tenantKey != tenantKey
                        || sessionPreferences.tenantName != tenantName) {

                    if (baseUrl != sessionPreferences.baseUrl) {
                        Logger.i(TAG, "BaseUrl updated from ${sessionPreferences.baseUrl} to $baseUrl")
                    }

                    // All four session values are rewritten together even if only one differed,
                    // and lastUserName is updated only on this path.
                    sessionPreferences.lastUserName = authModel.userName
                    sessionPreferences.baseUrl = baseUrl
                    sessionPreferences.tenantKey = tenantKey!!
                    sessionPreferences.tenantName = tenantName
                    Logger.i(TAG, "Tenant key or url updated since last login.")

                    //set log device info
                    Logger.setDeviceInfo("tenant_url", baseUrl)
                    Logger.setDeviceInfo("tenant_key", tenantKey)
                    Logger.setDeviceInfo("tenant_name", tenantName)
                }

                // The full response is passed on whether or not anything in the session changed.
                this@RegistrationCheckUseCase.useCaseCallback?.onSuccess(UseCaseResponse(response))
            }
        })
    }
}
