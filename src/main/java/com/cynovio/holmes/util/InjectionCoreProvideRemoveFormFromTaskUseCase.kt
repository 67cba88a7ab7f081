/*
 * Fails every request to remove a form from a task, so no updated Form list is sent back; the
 * RemoveFormFromTaskuseCase.Request payload goes unread.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.form.RemoveFormFromTaskuseCase
import com.cynovio.holmes.model.repo.Form

class InjectionCoreProvideRemoveFormFromTaskUseCase : UseCase<UseCaseRequest<RemoveFormFromTaskuseCase.Request>, UseCaseResponse<List<Form>>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<RemoveFormFromTaskuseCase.Request>) {
        val mUseCaseCallback = useCaseCallback
        // When the callback is null the safe call skips onFailure and nothing is thrown.
        mUseCaseCallback?.onFailure(Exception("RemoveFormFromTaskUseCase creation failed, one of the dependencies is null"))
    }
}
