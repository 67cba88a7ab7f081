/*
 * Fails every get-all-remarks request; the Int in the request is ignored and no list of Remark
 * entries is returned.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.model.repo.Remark

class InjectionCoreProvideGetAllRemarksUseCase : UseCase<UseCaseRequest<Int>, UseCaseResponse<List<Remark>>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<Int>) {
        val mUseCaseCallback = useCaseCallback
        // Skipped silently when no callback is set, so the caller gets neither remarks nor an
        // error.
        mUseCaseCallback?.onFailure(Exception("GetAllRemarksUseCase creation failed, one of the dependencies is missing"))
    }
}
