/*
 * Request body asking for an OTP for a user key, with client credentials set on the base class.
 */
package com.cynovio.mpower.data.api.model

import com.cynovio.holmes.model.AuthModelBase

class OTPRequest(var userKey: String?, clientId: String?, clientSecret: String?) : AuthModelBase() {
    /**
     * Fixed at true for every instance.
     */
    val supportOtpValidationBypass: Boolean = true

    init {
        this.clientId = clientId
        this.clientSecret = clientSecret
    }
}
