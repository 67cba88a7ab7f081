/*
 * Loads every archived task summary from the task repository. On success it hands the list, the
 * requested sort field and the use case callback to the transformer, which is left to report the
 * result. Repository failures go straight to the callback, and a null list is reported as a
 * success carrying null.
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
import com.cynovio.holmes.taskarchive.domain.usecase.GetAllHistoryRequest

class GetAllHistoryTaskUseCase(private val taskRepository: TaskDataSource, serviceTypeRepository: ServiceTypeDataSource) : UseCase<UseCaseRequest<GetAllHistoryRequest>, UseCaseResponse<List<TaskListItemViewModel>>>() {
    /**
     * Built once per use case from the service type repository, so every run shares the same
     * transformer.
     */
    private val transformer = TaskToTaskListItemViewModelTransformer(serviceTypeRepository)

    override fun executeUseCase(requestValues: UseCaseRequest<GetAllHistoryRequest>) {
        taskRepository.findAllArchivedTaskInfo(object : LoadDataCallback<List<TaskInfo>> {
            // Read when the callback object is created, before the repository call, so each run
            // sorts by its own request.
            val sortField: TaskListSortField = requestValues.requestValue.sortField

            override fun onFailure(e: Exception) {
                this@GetAllHistoryTaskUseCase.useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(list: List<TaskInfo>?) {
                if (list != null) {
                    transformer.convertTasksToTaskListItems(list, this@GetAllHistoryTaskUseCase.useCaseCallback, sortField)
                } else {
                    this@GetAllHistoryTaskUseCase.useCaseCallback?.onSuccess(null)
                }
            }
        })
    }
}
