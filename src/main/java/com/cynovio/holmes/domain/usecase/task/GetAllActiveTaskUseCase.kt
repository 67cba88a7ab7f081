/*
 * Loads all active tasks for the given filters, drops any task that still has an outgoing update
 * waiting, and turns the rest into list items. The task query is timed with a DurationCalculator
 * and logged when slow. Only a non-empty result triggers a second lookup of every UpdateTaskModel.
 * That lookup's callback does the filtering and passes the remaining tasks, with the sort field
 * and the use case callback, to the shared transformer.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.UpdateTaskModelDataSource
import com.cynovio.holmes.model.TaskInfo
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

class GetAllActiveTaskUseCase(
    private val taskRepository: TaskDataSource,
    serviceTypeRepository: ServiceTypeDataSource,
    private val updateTaskModelDataSource: UpdateTaskModelDataSource
) : UseCase<UseCaseRequest<GetAllActiveTaskUseCase.Request>, UseCaseResponse<List<TaskListItemViewModel>>>() {


    /**
     * The service type source is used only to build this transformer, so it is not kept as a
     * property.
     */
    private val transformer : TaskToTaskListItemViewModelTransformer = TaskToTaskListItemViewModelTransformer(serviceTypeRepository)

    data class Request(val filters: List<String>, val sortField: TaskListSortField)

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {

        val filters = requestValues.requestValue.filters
        val sortField = requestValues.requestValue.sortField
        // A new calculator is made for each execution. It is stopped only on the success path,
        // before the empty check.
        val calculator = DurationCalculator()
        calculator.start()

        taskRepository.findAllActiveTask(filters, object : LoadDataCallback<List<TaskInfo>> {
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(taskList: List<TaskInfo>?) {
                calculator.end()
                if (!taskList.isNullOrEmpty()) {

                    // The threshold is in milliseconds, so a query taking 1500 ms is logged and
                    // one taking exactly 1000 ms is not.
                    if (calculator.getDurationInMillis() > 1000) {
                        Logger.i(TAG, "Slow tasks DB query [records=${taskList.size}|duration=${calculator.getFormattedTime()}]")
                    }
                    Logger.i(TAG, "Existing task found: ${taskList.map { it.toLogString() }}")

                    //Exclude tasks that have a pending outgoing update
                    updateTaskModelDataSource.findAll(object : LoadDataCallback<List<UpdateTaskModel>> {
                        override fun onFailure(e: Exception) {
                            useCaseCallback?.onFailure(e)
                        }

                        override fun onSuccess(updateTaskModels: List<UpdateTaskModel>?) {
                            // A task is removed when some update model has a non-null mobileTaskId
                            // equal to the task's and isTaskOutgoing set to true. For a task with
                            // mobileTaskId m1, an update for m1 whose isTaskOutgoing is false or
                            // null keeps the task. If updateTaskModels is null, the elvis gives
                            // false and every task is kept.
                            val tasksFiltered = taskList.filter { task ->
                               !(updateTaskModels?.filter { it.mobileTaskId != null && it.mobileTaskId == task.mobileTaskId }
                                    ?.any { it.isTaskOutgoing == true } ?: false)
                            }
                            transformer.convertTasksToTaskListItems(tasksFiltered,useCaseCallback,sortField)
                        }

                    })
                } else {
                    // A null or empty result skips the update lookup and reports an empty list.
                    useCaseCallback?.onSuccess(UseCaseResponse(emptyList()))
                }
            }

        })

    }

    companion object {
        val TAG = GetAllActiveTaskUseCase::class.java.simpleName
    }
}
