/*
 * Callback-based contract for the license operations. Each method takes a request model and
 * delivers the result later through LoadDataCallback, through onSuccess or onFailure, instead of
 * returning a Call.
 */
package com.cynovio.mpower.data.api.web

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.mpower.data.api.model.OTPRequest
import com.cynovio.mpower.data.api.model.OTPRequestResponse
import com.cynovio.mpower.data.api.model.OTPValidationRequest
import com.cynovio.mpower.data.api.model.OTPValidationResponse
import com.cynovio.mpower.data.api.model.RegistrationCheckRequest
import com.cynovio.mpower.data.api.model.RegistrationCheckResponse
import com.cynovio.mpower.data.api.model.ireport.AuthTenantModel

interface LicenseService {
    fun authenticate(request: RegistrationCheckRequest, callback: LoadDataCallback<RegistrationCheckResponse> )

    /**
     * Takes the same request type as validateOTP but delivers a different response model, so
     * callers pick the method by the reply shape they need.
     */
    fun validateIReportOTP(request: OTPValidationRequest, callback: LoadDataCallback<AuthTenantModel>)

    fun validateOTP(request: OTPValidationRequest, callback: LoadDataCallback<OTPValidationResponse>)

    fun requestOTP(request: OTPRequest, callback: LoadDataCallback<OTPRequestResponse>)
}
