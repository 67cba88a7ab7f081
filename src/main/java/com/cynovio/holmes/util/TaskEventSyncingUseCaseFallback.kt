/*
 * A use case returned by InjectionCore.provideTaskEventSyncingUseCase when there is no
 * update-model source, so callers get a failure callback instead of a Boolean.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.CheckTaskWithPendingUpdateUseCase

/**
 * Fallback implementation for [CheckTaskWithPendingUpdateUseCase]
 */
class TaskEventSyncingUseCaseFallback : UseCase<UseCaseRequest<CheckTaskWithPendingUpdateUseCase.Request>, UseCaseResponse<Boolean>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<CheckTaskWithPendingUpdateUseCase.Request>) {
        // Nothing is reported if no callback has been set.
        useCaseCallback?.onFailure(Exception("CheckTaskWithPendingUpdateUseCase creation failed, one of the dependencies is null."))
    }
}
