/*
 * Passes a list of task screens to the task repository, which attaches a task count to each, and
 * forwards the repository's asynchronous result or error unchanged to the use case callback.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.model.repo.TaskScreen

class AttachTaskCountToTaskScreensUseCase(private val taskRepository: TaskDataSource)
    : UseCase<UseCaseRequest<*>, UseCaseResponse<*>>() {

    override fun executeUseCase(request: UseCaseRequest<*>) {
        // The request value is cast unchecked, so callers must put a list of TaskScreen there; a
        // value that is not a List fails with ClassCastException.
        val taskScreens: List<TaskScreen> = request.requestValue as List<TaskScreen>
        taskRepository.attachTaskCountPerTaskScreen(taskScreens, object: LoadDataCallback<List<TaskScreen>> {
            override fun onSuccess(data: List<TaskScreen>?) {
                useCaseCallback?.onSuccess(UseCaseResponse<List<TaskScreen>>(data))
            }

            override fun onFailure(exception: Exception) {
                useCaseCallback?.onFailure(exception)
            }
        })

    }
}
