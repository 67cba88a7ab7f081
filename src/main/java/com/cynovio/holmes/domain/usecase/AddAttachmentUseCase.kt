/*
 * Saves a new task attachment through the attachment data source after giving it a fresh random
 * correlation id, then reports either the saved attachment or an error to the use case callback.
 * The data source answers asynchronously through a LoadDataCallback, so the result reaches the
 * caller only from inside that callback.
 */
package com.cynovio.holmes.domain.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.model.repo.TaskAttachment
import java.util.UUID

class AddAttachmentUseCase constructor(private val attachmentDataSource: AttachmentDataSource) : UseCase<UseCaseRequest<TaskAttachment>, UseCaseResponse<TaskAttachment>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<TaskAttachment>) {
        val taskAttachment = requestValues.requestValue
        // A new id is generated on every call, so running the use case twice with the same
        // attachment gives it a different id each time.
        taskAttachment.correlationId = UUID.randomUUID().toString()
        attachmentDataSource.saveAttachment(taskAttachment, object : LoadDataCallback<TaskAttachment> {
            override fun onSuccess(attachmentSaved: TaskAttachment?) {
                // A null result is treated as a failure, so the callback gets a generic exception
                // rather than an empty response.
                if (attachmentSaved != null) {
                    useCaseCallback?.onSuccess(UseCaseResponse(attachmentSaved))
                } else {
                    useCaseCallback?.onFailure(Exception("Error encountered while creating new attachment."))
                }
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }

    companion object {
        private val TAG = AddAttachmentUseCase::class.java.simpleName
    }
}
