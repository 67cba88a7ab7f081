/*
 * A use case returned by InjectionCore.provideTaskArchiveUseCase when neither the v2 nor the
 * legacy archive branch has its sources. Running it only reports failure through the callback.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.archive.TaskArchiveUseCaseRequest

class TaskArchiveUseCaseFallback : UseCase<UseCaseRequest<TaskArchiveUseCaseRequest>, UseCaseResponse<Void>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<TaskArchiveUseCaseRequest>) {
        useCaseCallback?.onFailure(Exception("TaskArchiveUseCaseType creation failed, taskDataSource and taskStatusLogDataSource is null"))
    }
}
