/*
 * Requests an OTP by SMS instead of over the network. It texts "SEND OTP" plus the phone number to
 * the recipient configured in settings, then reports success at once with the configured OTP time
 * step as the duration. Success means only that the send was issued, since no reply is awaited.
 */
package com.cynovio.holmes.domain.usecase

import android.content.Context
import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.api.model.MobileNumberOtpResponseModel
import com.cynovio.holmes.commons.device.DeviceService
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource

class RequestMobileNumberOtpViaSmsUseCase(private val context: Context, private val settingsPreferences: SettingsDataSource, private val deviceService: DeviceService): UseCase<UseCaseRequest<MobileNumberOtpRequestModel>, UseCaseResponse<MobileNumberOtpResponseModel>>() {

    override fun executeUseCase(requestValues: UseCaseRequest<MobileNumberOtpRequestModel>) {
        // A null or empty recipient fails with InvalidOtpRequestRecipientException before any SMS
        // is attempted.
        with(settingsPreferences.otpRequestRecipient){
            if(this == null || this.isEmpty()) {
                useCaseCallback?.onFailure(InvalidOtpRequestRecipientException())
                return
            }
        }

        deviceService.sendSMS(context,"SEND OTP ${requestValues.requestValue.phoneNumber}", settingsPreferences.otpRequestRecipient!!)
        val duration = settingsPreferences.otpTimeStepInSeconds.toInt()
        useCaseCallback?.onSuccess(UseCaseResponse(MobileNumberOtpResponseModel(duration)))
    }
}
