/*
 * Reports failure for every task action execution request; the ExecuteTaskActionUseCaseRequest is
 * left unread and no ExecuteTaskActionUseCaseResponse is built.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.action.ExecuteTaskActionUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.action.ExecuteTaskActionUseCaseResponse

class InjectionCoreProvideExecuteTaskActionUseCase :
        UseCase<UseCaseRequest<ExecuteTaskActionUseCaseRequest>, UseCaseResponse<ExecuteTaskActionUseCaseResponse>>() {

    override fun executeUseCase(requestValues: UseCaseRequest<ExecuteTaskActionUseCaseRequest>) {
        // The callback property is read directly, and the safe call means nothing happens when it
        // is null; otherwise onFailure receives a new exception on each call.
        useCaseCallback?.onFailure(Exception("SaveTaskDeltaUseCase creation failed, one of the dependencies is null."))
    }
}
