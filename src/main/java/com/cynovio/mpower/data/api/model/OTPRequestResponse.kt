/*
 * Result of an OTP request: request id, target and alternate user keys, device id and tenant
 * details.
 */
package com.cynovio.mpower.data.api.model

class OTPRequestResponse {
    var deviceId: String? = null

    /**
     * Starts at 4 until assigned.
     */
    var otpLength: Int = 4

    var requestId: String? = null
    var alternateUserKeys: List<UserKey>? = null
    var targetUserKey: String? = null
    var tenantKey: String? = null
    var tenantName: String? = null
    var tenantUrl: String? = null
}
