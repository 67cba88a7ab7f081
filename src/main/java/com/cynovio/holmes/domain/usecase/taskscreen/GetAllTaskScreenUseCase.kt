/*
 * Loads all stored task screens and hands the list to the use case callback, treating a missing or
 * empty list as a failure.
 */
package com.cynovio.holmes.domain.usecase.taskscreen

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.model.repo.TaskScreen

/**
 * Use case class that performs the GetAllTaskScreen use case operation.
 */
class GetAllTaskScreenUseCase(private val taskRepository: TaskScreenDataSource)
: UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<TaskScreen>>>() {

    override fun executeUseCase() {
        taskRepository.findAll(object : LoadDataCallback<List<TaskScreen>> {
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(result: List<TaskScreen>?) {
                // Null and an empty list both become a failure with the message No task screen
                // found, so a success always carries at least one screen; data-source failures
                // pass through unchanged.
                if (result != null && !result.isEmpty()) {
                    useCaseCallback?.onSuccess(UseCaseResponse(result))
                } else {
                    useCaseCallback?.onFailure(Exception("No task screen found"))
                }
            }
        })
    }
}
