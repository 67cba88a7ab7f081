/*
 * A no-payload use case returned by InjectionCore.provideUpdateTaskDisplayTextUseCase when the
 * task, form or field source is null. Running it only reports failure.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.model.repo.Task

class UpdateTaskDisplayTextUseCaseFallback : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<Task>>>() {
    override fun executeUseCase() {
        useCaseCallback?.onFailure(Exception("UpdateTaskDisplayTextUseCse creation failed, at least one dependency is missing."))
    }
}
