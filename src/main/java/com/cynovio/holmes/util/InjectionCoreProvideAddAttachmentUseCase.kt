/*
 * Reports failure for every attachment add request; the TaskAttachment in the request is never
 * read and no TaskAttachment response is built.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.model.repo.TaskAttachment

class InjectionCoreProvideAddAttachmentUseCase : UseCase<UseCaseRequest<TaskAttachment>, UseCaseResponse<TaskAttachment>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<TaskAttachment>) {
        val mUseCaseCallback = useCaseCallback
        // The failure reaches the caller only through the callback; if none is registered the
        // request ends silently.
        mUseCaseCallback?.onFailure(Exception("AddAttachmentUseCase creation failed, one of the dependencies is null"))
    }
}
