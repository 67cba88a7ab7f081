/*
 * A use case returned by InjectionCore.provideTaskUpdateUseCase when the task or form source is
 * null. Running it only reports failure through the callback.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.form.TaskUpdateUseCase
import com.cynovio.holmes.model.repo.Task

class TaskUpdateUseCaseFallback : UseCase<UseCaseRequest<TaskUpdateUseCase.Request>, UseCaseResponse<Task>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<TaskUpdateUseCase.Request>) {
        // Without a callback, nothing is reported.
        useCaseCallback?.onFailure(Exception("TaskUpdateUseCase creation failed, one of the dependencies is missing."))
    }
}
