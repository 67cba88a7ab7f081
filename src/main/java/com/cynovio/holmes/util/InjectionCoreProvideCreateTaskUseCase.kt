/*
 * Fails each task creation request without touching the CreateTaskUseCaseRequest, so no
 * CreateTaskUseCaseResponse is ever produced and the caller sees only an exception.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.CreateTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.CreateTaskUseCaseResponse

class InjectionCoreProvideCreateTaskUseCase : UseCase<UseCaseRequest<CreateTaskUseCaseRequest>, UseCaseResponse<CreateTaskUseCaseResponse>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<CreateTaskUseCaseRequest>) {
        val mUseCaseCallback = useCaseCallback
        // A new exception is created on each call and handed to onFailure; a null callback
        // discards it without throwing.
        mUseCaseCallback?.onFailure(Exception("CreateTaskUseCase creation failed, one of the dependencies is missing"))
    }
}
