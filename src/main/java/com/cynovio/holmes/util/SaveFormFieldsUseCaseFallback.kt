/*
 * A use case that InjectionCore.provideSaveFormFieldsUseCase returns when there is no field
 * source. Running it reports a failure exception instead of saving any fields.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.form.SaveFormFieldsUseCase
import com.cynovio.holmes.presentation.taskdetail.model.FormSectionModel

class SaveFormFieldsUseCaseFallback : UseCase<UseCaseRequest<SaveFormFieldsUseCase.Request>, UseCaseResponse<FormSectionModel>>() {

    override fun executeUseCase(requestValues: UseCaseRequest<SaveFormFieldsUseCase.Request>) {
        // The safe call skips reporting when no callback has been set.
        useCaseCallback?.onFailure(Exception("SaveFormFieldsUseCase creation failed, one of the dependencies is null."))
    }
}
