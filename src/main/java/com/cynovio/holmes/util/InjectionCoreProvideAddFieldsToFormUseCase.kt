/*
 * Fails every add-fields-to-form request at once, so callers expecting the list of FormField
 * entries receive only an exception through the callback.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.form.AddFieldsToFormUseCase
import com.cynovio.holmes.model.repo.FormField

class InjectionCoreProvideAddFieldsToFormUseCase : UseCase<UseCaseRequest<AddFieldsToFormUseCase.Request>, UseCaseResponse<List<FormField>>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<AddFieldsToFormUseCase.Request>) {
        // The callback is read once into a local, and the safe call means an unset callback leaves
        // the request with no outcome.
        val mUseCaseCallback = useCaseCallback
        mUseCaseCallback?.onFailure(Exception("AddFieldsToFormUseCase creation failed, one of the dependencies is null"))
    }
}
