/*
 * Every request for history tasks fails, so the caller never receives TaskListItemViewModel rows
 * for the GetAllHistoryRequest it sent.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.taskarchive.domain.usecase.GetAllHistoryRequest

class InjectionCoreProvideGetAllHistoryTaskUseCase : UseCase<UseCaseRequest<GetAllHistoryRequest>, UseCaseResponse<List<TaskListItemViewModel>>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<GetAllHistoryRequest>) {
        val mUseCaseCallback = useCaseCallback
        // The failure goes only to onFailure, never to a success path; with no callback the
        // request ends without any outcome being delivered.
        mUseCaseCallback?.onFailure(Exception("GetAllHistoryUseCaseType creation failed, at least one dependency is missing."))
    }
}
