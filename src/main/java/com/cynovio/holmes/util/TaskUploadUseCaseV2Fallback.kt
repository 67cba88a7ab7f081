/*
 * A no-payload use case returned by InjectionCore.provideTaskUploadUseCaseV2 when a v2 upload
 * source is null.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.upload.TaskUploadUseCaseResponse

/**
 * A [UseCaseNoPayload] that is used when the task upload use case creation fails.
 */
class TaskUploadUseCaseV2Fallback : UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<TaskUploadUseCaseResponse>>() {

    /**
     * The message is the same as the legacy upload's, so the text alone does not tell which
     * provider failed.
     */
    override fun executeUseCase() {
        useCaseCallback?.onFailure(Exception("TaskUploadUseCase creation failed, one of the dependencies is missing"))
    }
}
