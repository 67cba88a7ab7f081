/*
 * Answers each attachment delete request with a failure; the DeleteAttachmentRequest is not read
 * and the Unit response type is never sent.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.task.domain.usecase.DeleteAttachmentRequest

class InjectionCoreProvideDeleteAttachmenetUseCase :
        UseCase<UseCaseRequest<DeleteAttachmentRequest>, UseCaseResponse<Unit>>() {

    override fun executeUseCase(requestValues: UseCaseRequest<DeleteAttachmentRequest>) {
        // Uses the callback property directly, and the safe call skips reporting when it is null.
        useCaseCallback?.onFailure(Exception("TaskDownloadUseCase creation failed, one of the dependencies is missing"))
    }
}
