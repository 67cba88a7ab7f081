/*
 * Deletes one task attachment through AttachmentDataSource and relays the asynchronous outcome to
 * the use case's callback. Success becomes an argument-less onSuccess, and failure forwards the
 * exception unchanged.
 */
package com.cynovio.holmes.task.domain.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.AttachmentDataSource

class DeleteAttachmentUseCase(private val attachmentDataSource: AttachmentDataSource)
    : UseCase<UseCaseRequest<DeleteAttachmentRequest>, UseCaseResponse<Unit>>() {

    override fun executeUseCase(requestValues: UseCaseRequest<DeleteAttachmentRequest>) {
        attachmentDataSource.deleteAttachment(requestValues.requestValue.attaachment, object : LoadDataCallback<Void> {
            override fun onSuccess(v: Void?) {
                // The Void result is dropped, and if no useCaseCallback is set when the data
                // source answers, the outcome is ignored.
                useCaseCallback?.onSuccess()
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

        })
    }

}
