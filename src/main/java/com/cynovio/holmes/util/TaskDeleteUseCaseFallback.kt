/*
 * A use case returned by InjectionCore.provideTaskDeleteUseCase when neither delete branch has all
 * of its sources.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseResponse

/**
 * A [UseCase] that is used when the task delete use case creation fails(eg. taskDataSource is null).
 */
class TaskDeleteUseCaseFallback : UseCase<UseCaseRequest<TaskDeleteUseCaseRequest>, UseCaseResponse<TaskDeleteUseCaseResponse>>() {

    override fun executeUseCase(requestValues: UseCaseRequest<TaskDeleteUseCaseRequest>) {
        // Failure goes to the callback if one is set, and the request is not read.
        useCaseCallback?.onFailure(Exception("TaskDeleteUseCase creation failed, taskDataSource is null"))
    }
}
