/*
 * Looks up UpdateTaskModel entries for a mobile task id and answers true when none exist, false
 * when at least one does. The lookup is asynchronous through a LoadDataCallback, and both a
 * missing id and a lookup error are reported as failures.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.UpdateTaskModelDataSource

class CheckTaskWithPendingUpdateUseCase(private val updateTaskModelDataSource: UpdateTaskModelDataSource):
        UseCase<UseCaseRequest<CheckTaskWithPendingUpdateUseCase.Request>, UseCaseResponse<Boolean>>() {
    override fun executeUseCase(request: UseCaseRequest<Request>) {
        val mobileTaskId = request.requestValue.mobileTaskId
        // A null id fails at once without querying the data source.
        if (mobileTaskId == null) {
            useCaseCallback?.onFailure(Exception("Mobile task id is null."))
            return
        }
        updateTaskModelDataSource.findByMobileTaskId(mobileTaskId,
                object : LoadDataCallback<List<UpdateTaskModel>> {
                    override fun onFailure(exception: Exception) {
                        // The original exception is only concatenated into the message text, not
                        // kept as the cause.
                        useCaseCallback?.onFailure(Exception("Error encountered while searching for mobileTaskId in UpdateTaskModel. " + exception))
                    }

                    override fun onSuccess(data: List<UpdateTaskModel>?) {
                        // A null list is treated like an empty one and also yields true.
                        useCaseCallback?.onSuccess(UseCaseResponse(data == null || data.isEmpty()))
                    }
                })
    }

    class Request{
        var mobileTaskId: Int? = null
    }
}
