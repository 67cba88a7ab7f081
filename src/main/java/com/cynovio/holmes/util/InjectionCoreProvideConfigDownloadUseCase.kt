/*
 * Config download variant that takes no payload: executeUseCase has no arguments and always
 * reports failure.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse

class InjectionCoreProvideConfigDownloadUseCase : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>>() {
    override fun executeUseCase() {
        val mUseCaseCallback = useCaseCallback
        // Skipped when no callback is registered, so nothing is thrown or logged.
        mUseCaseCallback?.onFailure(Exception("ConfigDownloadUseCase creation failed, one of the dependencies is missing"))
    }
}
