/*
 * A use case that InjectionCore.provideSyncTaskUseCase returns when delta sync is off or a source
 * is null. Running it only reports failure.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.SyncTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.action.ExecuteTaskActionUseCaseResponse

class SyncTaskUseCaseFallback : UseCase<UseCaseRequest<SyncTaskUseCaseRequest>, UseCaseResponse<ExecuteTaskActionUseCaseResponse>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<SyncTaskUseCaseRequest>) {
        // Its message names SaveTaskDeltaUseCase, the class the provider builds on success.
        useCaseCallback?.onFailure(Exception("SaveTaskDeltaUseCase creation failed, one of the dependencies is null."))
    }
}
