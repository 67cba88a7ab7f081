/*
 * Checks a one-time code that the user entered against time-based codes built from a configured
 * key and the phone number, and reports success or an OTPValidationException through the use case
 * callback. executeUseCase computes three codes: one at the current time, one a time step before
 * it and one a time step after it. The request is accepted if any of the three matches.
 * generateTotp builds each code from the settings' length, key and step.
 */
package com.cynovio.holmes.domain.usecase

import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.security.TOTP
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource

class ValidateMobileNumberOtpUseCase(
    private val settingsPreferences: SettingsDataSource
) : UseCase<UseCaseRequest<MobileNumberOtpRequestModel>, UseCaseResponse<Void>>() {

    companion object {
        internal val TAG = ValidateMobileNumberOtpUseCase::class.java.simpleName
    }

    private val ALGORITHM_KEY = "HmacSHA1"

    override fun executeUseCase(requestValues: UseCaseRequest<MobileNumberOtpRequestModel>) {
        val now = System.currentTimeMillis()
        // The window reaches otpTimeStepInMillis on each side, whatever that value is, despite the
        // "30Seconds" names. For example, with a 30000 ms step at now = 100000, codes for 70000,
        // 100000 and 130000 are tried.
        val before30Seconds = now - settingsPreferences.otpTimeStepInMillis
        val after30Seconds = settingsPreferences.otpTimeStepInMillis + now

        val nowCode = generateTotp(now, requestValues.getRequestValue().phoneNumber)
        val before30SecondsCode = generateTotp(before30Seconds, requestValues.getRequestValue().phoneNumber)
        val after30SecondsCode = generateTotp(after30Seconds, requestValues.getRequestValue().phoneNumber)

        // Allow for some differences in time
        if (nowCode != requestValues.getRequestValue().code
            && before30SecondsCode != requestValues.getRequestValue().code
            && after30SecondsCode != requestValues.getRequestValue().code
        ) {
            Logger.i(TAG, "TOTP did not match.")
            useCaseCallback?.onFailure(OTPValidationException())
        } else {
            useCaseCallback?.onSuccess()
        }
    }

    private fun generateTotp(time: Long, telephoneNumber: String): String {
        // The secret given to TOTP is the configured key and the phone number joined by "%", so
        // each number gets its own codes from the same key; the step here comes from
        // otpTimeStepInSeconds, not the millisecond setting.
        return TOTP(settingsPreferences.otpLength)
            .generateCurrentNumber(
                time,
                settingsPreferences.otpKey + "%" + telephoneNumber,
                ALGORITHM_KEY,
                settingsPreferences.otpTimeStepInSeconds
            )
    }
}
