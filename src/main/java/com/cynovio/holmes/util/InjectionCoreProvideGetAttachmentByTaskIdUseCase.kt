/*
 * Reports failure for every attachment lookup, whatever Int task id arrives, so no TaskAttachment
 * list is ever returned.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.model.repo.TaskAttachment

class InjectionCoreProvideGetAttachmentByTaskIdUseCase : UseCase<UseCaseRequest<Int>, UseCaseResponse<List<TaskAttachment>>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<Int>) {
        val mUseCaseCallback = useCaseCallback
        // The safe call on the local copy means a missing callback leaves the failure unreported.
        mUseCaseCallback?.onFailure(Exception("GetAttachmentByTaskIdUseCase creation failed, one of the dependencies is null"))
    }
}
