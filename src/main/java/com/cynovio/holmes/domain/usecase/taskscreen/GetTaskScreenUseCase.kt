/*
 * Looks up one task screen by the id in the request and reports it through the use case callback;
 * the data source defaults to the one InjectionCore provides.
 */
package com.cynovio.holmes.domain.usecase.taskscreen

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.util.InjectionCore

/**
 * Specific Use case class that performs the GetTask use case operation.
 */

class GetTaskScreenUseCase(
        private val taskScreenDataSource: TaskScreenDataSource = InjectionCore.provideTaskScreenDataSource()
) : GetTaskScreenUseCaseType() {
    override fun executeUseCase(requestValues: UseCaseRequest<GetTaskScreenUseCaseRequestValue>) {
        val taskScreenId = requestValues.requestValue.taskScreenId

        taskScreenDataSource.findById(taskScreenId, object : LoadDataCallback<TaskScreen> {
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(result: TaskScreen?) {
                // A lookup that finds nothing still reports success, with a null taskScreen in the
                // response value, so callers must check it.
                useCaseCallback?.onSuccess(UseCaseResponse(GetTaskScreenUseCaseResponseValue(result)))
            }
        })
    }
}
