/*
 * Loads the attachments for one task id through the attachment data source and passes the list,
 * wrapped in a response, to the use case callback. Failures pass through unchanged.
 */
package com.cynovio.holmes.domain.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.model.repo.TaskAttachment

class GetAllAttachmentByTaskIdUseCase(private val attachmentDataSource: AttachmentDataSource) : UseCase<UseCaseRequest<Int>, UseCaseResponse<List<TaskAttachment>>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<Int>) {
        attachmentDataSource.findAttachmentByTaskId(requestValues.requestValue, object : LoadDataCallback<List<TaskAttachment>> {
            override fun onSuccess(attachments: List<TaskAttachment>?) {
                // A null list is not treated as a failure here: onSuccess receives null instead of
                // a response, so callers reading the response must allow for null.
                if (attachments != null) {
                    useCaseCallback?.onSuccess(UseCaseResponse(attachments))
                } else {
                    useCaseCallback?.onSuccess(null)
                }
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }
}
