/*
 * Fails every SMS OTP request for a mobile number; the MobileNumberOtpRequestModel is never read
 * and no MobileNumberOtpResponseModel is returned, so callers see only an exception.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.api.model.MobileNumberOtpResponseModel
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse

class InjectionCoreProvideRequestMobileNumberOtpViaSmsUseCase : UseCase<UseCaseRequest<MobileNumberOtpRequestModel>, UseCaseResponse<MobileNumberOtpResponseModel>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<MobileNumberOtpRequestModel>) {
        val mUseCaseCallback = useCaseCallback
        // The failure is reported solely through onFailure; a null callback leaves the caller with
        // no result and no error.
        mUseCaseCallback?.onFailure(Exception("RequestMobileNumberOtpViaSmsUseCase creation failed, one of the dependencies is null."))
    }
}
