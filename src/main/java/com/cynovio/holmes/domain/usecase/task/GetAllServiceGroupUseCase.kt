/*
 * Fetches all service groups and reports them through the use case callback. A null list becomes a
 * failure, while an empty list is still a success.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.ServiceGroupDataSource
import com.cynovio.holmes.model.repo.ServiceGroup

class GetAllServiceGroupUseCase(
        private val serviceGroupRepository: ServiceGroupDataSource)
    : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<ServiceGroup>>>() {

    override fun executeUseCase() {
        // The callback is read once here, so both repository outcomes report to the callback set
        // when execution started, even if it changes later.
        val callback = this@GetAllServiceGroupUseCase.useCaseCallback
        serviceGroupRepository.findAllServiceGroups(object : LoadDataCallback<List<ServiceGroup>> {
            override fun onFailure(e: Exception) {
                callback?.onFailure(e)
            }

            override fun onSuccess(list: List<ServiceGroup>?) {
                if (list != null) {
                    callback?.onSuccess(UseCaseResponse(list))
                } else {
                    callback?.onFailure(Exception("No available service group"))
                }
            }
        })
    }
}
