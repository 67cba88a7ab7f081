/*
 * Request body sending an entered OTP with its request id and user key, plus client credentials.
 */
package com.cynovio.mpower.data.api.model

import com.cynovio.holmes.model.AuthModelBase

class OTPValidationRequest(val otp: String?, val otpRequestId: String?, val userKey: String?, clientId: String?, clientSecret: String?) : AuthModelBase() {

    /**
     * Marked transient, so serializers that skip transient fields, Gson by default among them,
     * leave the user name out.
     */
    @Transient
    var userName: String? = null

    init {
        this.clientId = clientId
        this.clientSecret = clientSecret
    }
}
