/*
 * Builds the task list for tasks that have updates waiting to go out. It asks the update-model
 * source for outgoing task ids, loads the task info for those ids, and hands the tasks to the
 * transformer together with the caller's callback and sort field, so the transformer delivers the
 * final list. A null or empty result from either lookup ends in an empty-list success. A failure
 * from either lookup is reported with a message that names the lookup that failed.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.UpdateTaskModelDataSource
import com.cynovio.holmes.model.TaskInfo
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

class GetAllTaskWithPendingUpdateUseCase(private val updateTaskModelDataSource: UpdateTaskModelDataSource,
                                         private val taskDataSource: TaskDataSource,
                                         private val serviceTypeDataSource: ServiceTypeDataSource)
    : UseCase<UseCaseRequest<TaskListSortField>, UseCaseResponse<List<TaskListItemViewModel>>>() {
    /**
     * Built once for each use case instance from the injected service type source; for a non-empty
     * task list it is this transformer, not this class, that completes the use case.
     */
    private val transformer = TaskToTaskListItemViewModelTransformer(serviceTypeDataSource)

    override fun executeUseCase(requestValues: UseCaseRequest<TaskListSortField>) {
        val sortField: TaskListSortField = requestValues.requestValue

        updateTaskModelDataSource.findOutgoingTaskIds(object : LoadDataCallback<List<Int>> {
            override fun onSuccess(mobileTaskIds: List<Int>?) {
                // A null or empty id list skips the task lookup, since there is nothing to load.
                if (mobileTaskIds != null && !mobileTaskIds.isEmpty()) {
                    taskDataSource.findTaskInfoByTaskId(mobileTaskIds, object: LoadDataCallback<List<TaskInfo>> {
                        override fun onSuccess(tasks: List<TaskInfo>?) {
                            if (tasks != null && !tasks.isEmpty()) {
                                // The use case callback is passed through, so no onSuccess is
                                // called here on this path.
                                transformer.convertTasksToTaskListItems(tasks, useCaseCallback, sortField)
                            }
                            else {
                                useCaseCallback?.onSuccess(UseCaseResponse(emptyList()))
                            }
                        }

                        override fun onFailure(e: Exception) {
                            // The cause is folded into the message text through its toString, so
                            // the caller gets a plain Exception rather than e's own type.
                            useCaseCallback?.onFailure(Exception("Error encountered while searching for tasks by taskId. $e"))
                        }

                    })
                }
                else {
                    useCaseCallback?.onSuccess(UseCaseResponse(emptyList()))
                }
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(Exception("Error encountered while searching for mobileTaskIds in UpdateTaskModel. $e"))
            }

        })
    }
    companion object {
        private val TAG = GetAllTaskWithPendingUpdateUseCase::class.java.simpleName
    }
}
