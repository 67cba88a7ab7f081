/*
 * Rejects each load-task request with an exception, never reading the LoadTaskUseCaseRequest or
 * building a LoadTaskUseCaseResponse.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCaseResponse

class InjectionCoreProvideLoadTaskUseCase : UseCase<UseCaseRequest<LoadTaskUseCaseRequest>, UseCaseResponse<LoadTaskUseCaseResponse>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<LoadTaskUseCaseRequest>) {
        val mUseCaseCallback = useCaseCallback
        // onFailure is the only callback method invoked; when the callback is null the call is
        // skipped and the request ends with no result.
        mUseCaseCallback?.onFailure(Exception("LoadTaskUseCase creation failed, one of the dependencies is missing"))
    }
}
