/*
 * Read-only result of OTP validation: device id and tenant URL, key and name.
 */
package com.cynovio.mpower.data.api.model

class OTPValidationResponse {

    val deviceId: String? = null

    val tenantUrl: String? = null
    val tenantKey: String? = null
    val tenantName: String? = null

}
