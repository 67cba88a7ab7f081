/*
 * Looks up tasks matching a free-text query and the given filters through the task data source. It
 * then hands the list to a shared transformer together with the requested sort field and this use
 * case's callback, so the transformer, not this class, delivers the successful response.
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

class GetAllActiveTaskBySearchQueryUseCase(
        private val taskDataSource: TaskDataSource, private val serviceTypeDataSource: ServiceTypeDataSource)
    : UseCase<UseCaseRequest<GetAllActiveTaskBySearchQueryUseCase.Request>, UseCaseResponse<List<TaskListItemViewModel>>>() {

    /**
     * Built once per use case instance from the service type source and reused on every execution.
     */
    private val transformer : TaskToTaskListItemViewModelTransformer = TaskToTaskListItemViewModelTransformer(serviceTypeDataSource)

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val query = requestValues.requestValue.query
        val filters = requestValues.requestValue.filters
        val sortField = requestValues.requestValue.sortField
        // The query and filters go to the data source unchanged, and any failure is passed
        // straight through to the callback.
        taskDataSource.findByTaskNumberOrDisplayText(query, filters, object : LoadDataCallback<List<TaskInfo>>{
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(taskList: List<TaskInfo>?) {
                if (taskList != null) {
                    transformer.convertTasksToTaskListItems(taskList,useCaseCallback,sortField)
                } else {
                    // A null result from the data source is reported as a success with an empty
                    // list, not as an error.
                    useCaseCallback?.onSuccess(UseCaseResponse(emptyList()))
                }
            }

        })


    }




    data class Request(val query: String, val filters: List<String>, val sortField: TaskListSortField)

}
