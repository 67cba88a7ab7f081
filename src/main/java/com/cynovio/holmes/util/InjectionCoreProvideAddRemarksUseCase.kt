/*
 * Every add-remarks request ends in failure through the callback; no Remark is created and the
 * request payload is left unread.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.remarks.AddRemarksUseCase
import com.cynovio.holmes.model.repo.Remark

class InjectionCoreProvideAddRemarksUseCase : UseCase<UseCaseRequest<AddRemarksUseCase.Request>, UseCaseResponse<Remark>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<AddRemarksUseCase.Request>) {
        val mUseCaseCallback = useCaseCallback
        // The message says a dependency is missing, which tells the caller why no Remark arrives;
        // a null callback suppresses it.
        mUseCaseCallback?.onFailure(Exception("AddRemarksUseCase creation failed, one of the dependencies is missing"))
    }
}
