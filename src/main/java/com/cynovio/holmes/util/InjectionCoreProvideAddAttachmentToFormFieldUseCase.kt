/*
 * Answers every add-attachment-to-form-field request with a failure, ignoring the FormField it is
 * given and never producing a response.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.model.repo.FormField

class InjectionCoreProvideAddAttachmentToFormFieldUseCase : UseCase<UseCaseRequest<FormField>, UseCaseResponse<Void>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<FormField>) {
        val mUseCaseCallback = useCaseCallback
        // With no callback set the call is skipped, so the failure goes unreported and nothing is
        // thrown.
        mUseCaseCallback?.onFailure(Exception("AddAttachmentToFormFieldUseCase creation failed, one of the dependencies is null."))
    }
}
