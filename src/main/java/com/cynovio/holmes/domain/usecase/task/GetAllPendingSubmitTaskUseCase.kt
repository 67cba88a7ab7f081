/*
 * Reads the stored task action update details and keeps those that carry a task. It converts each
 * of those tasks to its info form and passes the result to the transformer with the requested sort
 * field. Failures from the data source pass straight to the use case callback.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

class GetAllPendingSubmitTaskUseCase(private val taskActionUpdateDetailDataSource: TaskActionUpdateDetailDataSource,
                                     private val transformer: TaskToTaskListItemViewModelTransformer)
    : UseCase<UseCaseRequest<GetAllPendingSubmitTaskUseCase.Request>, UseCaseResponse<List<TaskListItemViewModel>>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        taskActionUpdateDetailDataSource.find(object : LoadDataCallback<List<TaskActionUpdateDetail>> {
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(list: List<TaskActionUpdateDetail>?) {

                val sortField = requestValues.requestValue.sortField
                // Entries with a null task are dropped before the non-null assertion below, so
                // toInfo never runs on a missing task. A null list makes taskInfos null.
                val taskInfos = list?.filter {
                    it.task != null
                }?.map {
                    it.task!!.toInfo()
                }?.toList()

                when {
                    // A null list and a list with no tasks both end as a success carrying an empty
                    // list, never null. With no callback set, the else branch does nothing.
                    taskInfos.isNullOrEmpty() -> useCaseCallback?.onSuccess(UseCaseResponse(listOf()))
                    else -> useCaseCallback?.let { taskCallBack ->
                        transformer.convertTasksToTaskListItems(taskInfos, taskCallBack, sortField)
                    }
                }
            }
        })
    }

    data class Request(val sortField: TaskListSortField)
}
