/*
 * RegistrationPresenterImpl calls this only from the success callback of the OTP request.
 */
package app.registration

/**
 * Opens the OTP entry once an OTP has been requested for the number.
 */
interface RegistrationRouter {
    fun showOtpInputScreen()
}
