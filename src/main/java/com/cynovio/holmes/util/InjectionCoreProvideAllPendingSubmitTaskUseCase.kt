/*
 * Turns each request for pending-submit tasks into a failure, so the caller never gets a list of
 * TaskListItemViewModel rows and must handle the error path.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.GetAllPendingSubmitTaskUseCase
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

class InjectionCoreProvideAllPendingSubmitTaskUseCase : UseCase<UseCaseRequest<GetAllPendingSubmitTaskUseCase.Request>, UseCaseResponse<List<TaskListItemViewModel>>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<GetAllPendingSubmitTaskUseCase.Request>) {
        val mUseCaseCallback = useCaseCallback
        // Only onFailure is ever invoked here, so the success path of the callback is never
        // reached, and a null callback means the request completes with no signal.
        mUseCaseCallback?.onFailure(Exception("GetAllPendingSubmitTaskUseCase creation failed, one of the dependencies is missing"))
    }
}
