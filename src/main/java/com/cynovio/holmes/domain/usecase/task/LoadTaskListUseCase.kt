/*
 * Loads one task by id and turns it into a single task list item. The task source is queried, and
 * a found task goes to the transformer with the caller's callback and sort field, which completes
 * the use case. A missing task becomes a failure reading "Task not found", and lookup errors are
 * forwarded unchanged.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.model.TaskInfo
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

class LoadTaskListUseCase(private val taskDataSource: TaskDataSource, serviceTypeDataSource: ServiceTypeDataSource)
    : UseCase<UseCaseRequest<LoadTaskListUseCase.Request>, UseCaseResponse<TaskListItemViewModel>>() {
    private val transformer = TaskToTaskListItemViewModelTransformer(serviceTypeDataSource)

    /**
     * Pairs the task id to look up with the sort field that is handed on to the transformer.
     */
    data class Request(val taskId: Int, val sortField: TaskListSortField)

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val taskId = requestValues.requestValue.taskId
        val sortField = requestValues.requestValue.sortField
        // Uses the single-id form of findTaskInfoByTaskId, not the list form used for pending
        // updates.
        taskDataSource.findTaskInfoByTaskId(taskId,
                object : LoadDataCallback<TaskInfo> {
                    override fun onFailure(e: Exception) {
                        useCaseCallback?.onFailure(e)
                    }

                    override fun onSuccess(task: TaskInfo?) {
                        if (task != null) {
                            transformer.convertTaskToTaskListItem(task, useCaseCallback, sortField)
                        }
                        else {
                            // Unlike the pending-update list, a missing task here counts as a
                            // failure, not an empty success.
                            useCaseCallback?.onFailure(Exception("Task not found"))
                        }
                    }

                })
    }
}
