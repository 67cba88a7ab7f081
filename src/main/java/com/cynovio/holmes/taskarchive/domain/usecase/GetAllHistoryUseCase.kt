/*
 * Loads every archived task from the archive data source, turns each record into a task list item
 * view model and reports the list through the use case callback. executeUseCase blocks the calling
 * thread with runBlocking until the asynchronous lookup finishes. Both outcomes of the when call
 * onSuccess, while any exception, including the one the !! operator throws on a null result, goes
 * to onFailure. The data source defaults to the one InjectionCore provides.
 */
package com.cynovio.holmes.taskarchive.domain.usecase

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.taskarchive.data.source.TaskArchiveDataSource
import com.cynovio.holmes.util.InjectionCore
import kotlinx.coroutines.runBlocking

class GetAllHistoryUseCase(
    private val taskArchiveDataSource: TaskArchiveDataSource = InjectionCore.provideTaskArchiveDataSource()
) : UseCase<UseCaseRequest<GetAllHistoryRequest>, UseCaseResponse<List<TaskListItemViewModel>>>() {

    /**
     * The request's content is never read, and with no callback set the result is dropped because
     * of the safe calls.
     */
    override fun executeUseCase(request: UseCaseRequest<GetAllHistoryRequest>) {
        runBlocking {
            try {
                val taskArchiveResultList = taskArchiveDataSource.findAllAsync().await()
                // Fields are passed by position and map keeps the source order; both false
                // arguments are fixed for every archived item, whatever the record holds.
                val taskListItemViewModelList = taskArchiveResultList?.map {
                    TaskListItemViewModel(
                        it.serviceGroup,
                        it.serviceBgColor,
                        it.mobileTaskId,
                        it.taskStatus,
                        it.displayText,
                        it.archiveDate,
                        it.taskNumber,
                        false,
                        it.isValid,
                        it.hasAttachment,
                        it.priority,
                        it.taskNumberPrefix,
                        it.dispatchDate,
                        false,
                        it.hasDispatchAddress
                    )
                }
                when {
                    // An empty mapped list and the else branch both yield an empty success
                    // response, so callers cannot tell them apart.
                    taskListItemViewModelList!!.isNotEmpty() -> useCaseCallback?.onSuccess(
                        UseCaseResponse(
                            taskListItemViewModelList
                        )
                    )
                    else -> useCaseCallback?.onSuccess(
                        UseCaseResponse(
                            emptyList()
                        )
                    )
                }
            } catch (e: Exception) {
                // Runs inside runBlocking, so the failure callback fires on the thread that called
                // executeUseCase.
                useCaseCallback?.onFailure(e)
            }
        }
    }
}
