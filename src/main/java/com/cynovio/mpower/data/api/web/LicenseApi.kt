/*
 * Declares the Retrofit endpoints for device authentication and the one-time-password exchange.
 * Each method returns an unexecuted Call that the caller must enqueue or execute.
 */
package com.cynovio.mpower.data.api.web

import com.cynovio.mpower.data.api.model.OTPRequest
import com.cynovio.mpower.data.api.model.OTPRequestResponse
import com.cynovio.mpower.data.api.model.OTPValidationRequest
import com.cynovio.mpower.data.api.model.OTPValidationResponse
import com.cynovio.mpower.data.api.model.RegistrationCheckRequest
import com.cynovio.mpower.data.api.model.RegistrationCheckResponse
import com.cynovio.mpower.data.api.model.ireport.AuthTenantModel

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT

interface LicenseApi {

    companion object {
        val API_PREFIX = "/api/"

        val ERROR_UNKNOWN_ERROR = 3001
        val ERROR_INVALID_TOKEN = 1001
        val ERROR_NOT_REGISTERED = 1002

        val ERROR_UNREGISTERED_OR_DEACTIVATED = 2001
        val ERROR_INVALID_OTP = 2002
        val ERROR_OTP_REQUEST_EXPIRED = 2003
    }

    /**
     * Uses PUT on "auth", which keeps it apart from the two POST validation calls on the same
     * path.
     */
    @PUT("auth")
    fun authenticate(@Body request: RegistrationCheckRequest): Call<RegistrationCheckResponse>

    @POST("auth/otp")
    fun requestOTP(@Body request: OTPRequest): Call<OTPRequestResponse>

    @POST("auth")
    fun validateOTP(@Body request: OTPValidationRequest): Call<OTPValidationResponse>

    /**
     * Sends the same request to the same path as validateOTP, but parses the reply as
     * AuthTenantModel instead of OTPValidationResponse.
     */
    @POST("auth")
    fun validateIReportOTP(@Body request: OTPValidationRequest): Call<AuthTenantModel>
}
