/*
 * Loads all remarks for the integer in the request through the remark data source. The use case is
 * itself the callback, forwarding either the list or the error to the use case callback.
 */
package com.cynovio.holmes.domain.usecase.remarks

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.RemarkDataSource
import com.cynovio.holmes.model.repo.Remark

class GetAllRemarksUseCase(private val remarkDataSource: RemarkDataSource) : UseCase<UseCaseRequest<Int>, UseCaseResponse<List<Remark>>>(), LoadDataCallback<List<Remark>> {

    override fun executeUseCase(requestValues: UseCaseRequest<Int>) {
        remarkDataSource.findAllRemarks(requestValues.requestValue!!, this@GetAllRemarksUseCase)
    }

    /**
     * A null list produces no callback at all, while an empty list is still passed on as a
     * success.
     */
    override fun onSuccess(remarks: List<Remark>?) {
        if (remarks != null) {
            useCaseCallback?.onSuccess(UseCaseResponse(remarks))
        }
    }

    override fun onFailure(e: Exception) {
        useCaseCallback?.onFailure(e)
    }
}
