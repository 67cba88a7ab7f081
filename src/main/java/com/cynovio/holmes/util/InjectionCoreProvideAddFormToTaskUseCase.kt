/*
 * Rejects each add-form-to-task request with an exception instead of a list of Form entries; the
 * AddFormToTaskUseCase.Request payload is accepted only to match the UseCase signature.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.form.AddFormToTaskUseCase
import com.cynovio.holmes.model.repo.Form

class InjectionCoreProvideAddFormToTaskUseCase : UseCase<UseCaseRequest<AddFormToTaskUseCase.Request>, UseCaseResponse<List<Form>>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<AddFormToTaskUseCase.Request>) {
        val mUseCaseCallback = useCaseCallback
        // No callback, no report: the safe call drops the failure when the callback is null.
        mUseCaseCallback?.onFailure(Exception("AddFormToTaskUseCase creation failed, one of the dependencies is null"))
    }
}
