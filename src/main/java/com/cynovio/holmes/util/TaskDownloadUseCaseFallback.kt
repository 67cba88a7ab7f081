/*
 * A use case returned by InjectionCore.provideTaskDownloadUseCase when there is no task source,
 * since the legacy download needs only that source.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.download.TaskDownloadUseCaseResponse

/**
 * A [UseCase] that is used when the task download use case creation fails.
 */
class TaskDownloadUseCaseFallback : UseCase<UseCaseRequest<String>, UseCaseResponse<TaskDownloadUseCaseResponse>>() {

    override fun executeUseCase(requestValues: UseCaseRequest<String>) {
        // Reports the failure only when a callback is set.
        useCaseCallback?.onFailure(Exception("TaskDownloadUseCase creation failed, one of the dependencies is missing"))
    }
}
