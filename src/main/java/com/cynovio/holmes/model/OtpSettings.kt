/*
 * One-time password settings. The expiration is in minutes and the length defaults to 6.
 */
package com.cynovio.holmes.model

class OtpSettings {
    var enabled: Boolean = false
    var secretKey: String? = null
    var smsReceiver: String? = null
    var expirationInMinutes: Int = 0
    var messageFormat: String? = null
    var length = 6
}
