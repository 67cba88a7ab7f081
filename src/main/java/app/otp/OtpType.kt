/*
 * Chooses which progress message the OTP screen shows during a request.
 */
package app.otp

enum class OtpType {
    VALIDATE, REQUEST_NEW
}
