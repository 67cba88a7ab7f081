/*
 * Looks up one task attachment by its web attachment id and reports it through the use case
 * callback. A null result becomes a DataNotFoundException that names the id, and data source
 * failures are passed on unchanged.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.model.repo.TaskAttachment

class GetAttachmentUseCase(private val attachmentRepository: AttachmentDataSource)
    : UseCase<UseCaseRequest<Int>, UseCaseResponse<TaskAttachment>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<Int>) {
        val webAttachmentId: Int = requestValues.requestValue
        attachmentRepository.findByWebAttachmentId(webAttachmentId, object : LoadDataCallback<TaskAttachment> {
            // A missing attachment is reported as a failure.
            override fun onSuccess(attachment: TaskAttachment?) {
                if (attachment != null) {
                    useCaseCallback?.onSuccess(UseCaseResponse(attachment))
                } else {
                    useCaseCallback?.onFailure(DataNotFoundException("No attachment with web id $webAttachmentId"))
                }
            }

            override fun onFailure(e: Exception) {
                // The exception is forwarded as is, so callers can tell a lookup error apart from
                // the DataNotFoundException raised for a missing attachment.
                useCaseCallback?.onFailure(e)
            }
        })
    }
}
