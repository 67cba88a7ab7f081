/*
 * Rejects every request to delete fields from a form, so callers waiting for the remaining
 * FormField list receive an exception through the callback instead.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.form.DeleteFieldsFromFormUseCase
import com.cynovio.holmes.model.repo.FormField

class InjectionCoreProvideDeleteFieldsFromFormUseCase : UseCase<UseCaseRequest<DeleteFieldsFromFormUseCase.Request>, UseCaseResponse<List<FormField>>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<DeleteFieldsFromFormUseCase.Request>) {
        val mUseCaseCallback = useCaseCallback
        // Only a registered callback hears of the failure; the request payload is ignored and
        // nothing is thrown when the callback is null.
        mUseCaseCallback?.onFailure(Exception("DeleteFieldsFromFormUseCase creation failed, one of the dependencies is null"))
    }
}
