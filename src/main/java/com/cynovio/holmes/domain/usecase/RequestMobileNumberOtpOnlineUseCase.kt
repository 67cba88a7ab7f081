/*
 * Asks the web service for an OTP for the mobile number request model and passes the server's
 * response model to the use case callback. The call is asynchronous, and each outcome arrives
 * through the LoadDataCallback below.
 */
package com.cynovio.holmes.domain.usecase

import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.api.model.MobileNumberOtpResponseModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.remote.web.WebService

class RequestMobileNumberOtpOnlineUseCase(private val webService: WebService): UseCase<UseCaseRequest<MobileNumberOtpRequestModel>, UseCaseResponse<MobileNumberOtpResponseModel>>(){

    override fun executeUseCase(requestValues: UseCaseRequest<MobileNumberOtpRequestModel>) {

        webService.requestMobileNoOTP(requestValues.requestValue, object : LoadDataCallback<MobileNumberOtpResponseModel>{

            override fun onSuccess(model: MobileNumberOtpResponseModel?) {
                // A success with no body becomes InvalidOtpServerResponseException, so callers see
                // a failure instead of a null response. The return stops onSuccess from also
                // firing.
                if (model == null) {
                    useCaseCallback?.onFailure(InvalidOtpServerResponseException())
                    return
                }

                useCaseCallback?.onSuccess(UseCaseResponse(model))
            }

            // Errors from the web service pass through unchanged.
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })

    }
}
