/*
 * Changes the mobile file name of an existing attachment in two asynchronous steps. It first looks
 * the attachment up by its web attachment id, sets the new name, then saves it back through the
 * same data source. The use case callback receives the saved attachment on success, while lookup
 * and save errors are only logged.
 */
package com.cynovio.holmes.domain.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.model.repo.TaskAttachment

class UpdateAttachmentMobileFileNameUseCase(private val attachmentRepository: AttachmentDataSource) : UseCase<UseCaseRequest<UpdateAttachmentMobileFileNameUseCase.Request>, UseCaseResponse<TaskAttachment>>() {

    /**
     * The caller fills in these fields before execution. mobileFileName is lateinit, so if the
     * lookup finds an attachment and the name was never assigned, an
     * UninitializedPropertyAccessException is thrown.
     */
    class Request {
        var attachmentId: Int = 0
        lateinit var mobileFileName: String
    }

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val updateRequest = requestValues.requestValue

        attachmentRepository.findByWebAttachmentId(updateRequest.attachmentId, object : LoadDataCallback<TaskAttachment> {
            override fun onSuccess(attachment: TaskAttachment?) {
                // When no attachment matches the id, nothing is saved and the callback is not
                // called.
                if (attachment != null) {
                    attachment.mobileFileName = updateRequest.mobileFileName
                    // The save runs only after the lookup has returned, so the stored record
                    // carries the new name.
                    attachmentRepository.saveAttachment(attachment, object : LoadDataCallback<TaskAttachment> {
                        override fun onSuccess(attachment: TaskAttachment?) {
                            if (attachment != null) {
                                useCaseCallback?.onSuccess(UseCaseResponse(attachment))
                            }
                        }

                        override fun onFailure(e: Exception) {
                            Logger.e(TAG, "Error while Saving Attachment", e)
                        }
                    })
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error while searching for attachment to be updated.", e)

            }
        })
    }

    companion object {
        internal val TAG = UpdateAttachmentMobileFileNameUseCase::class.java.simpleName
    }
}
