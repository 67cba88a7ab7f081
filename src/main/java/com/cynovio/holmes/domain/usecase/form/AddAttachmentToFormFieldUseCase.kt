/*
 * Stores a form field together with any attachment it carries, by chaining the saves: captured
 * address first, then the attachment, then the field, each step started from the previous one's
 * success callback. Each stored result is written back before the next step, so the saved
 * attachment holds the saved address and the saved field holds the saved attachment. Any failure
 * along the chain is forwarded to useCaseCallback.onFailure.
 */
package com.cynovio.holmes.domain.usecase.form

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.AddressDataSource
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.data.source.FieldDataSource
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.TaskAttachment

class AddAttachmentToFormFieldUseCase constructor(
    private val formFieldDataSource: FieldDataSource,
    private val attachmentDataSource: AttachmentDataSource,
    private val addressDataSource: AddressDataSource
) :
    UseCase<UseCaseRequest<FormField>, UseCaseResponse<Void>>() {

    override fun executeUseCase(requestValues: UseCaseRequest<FormField>) {
        val field: FormField? = requestValues.getRequestValue()
        // A null request value ends the use case with a failure before any data source is touched.
        if (field == null) {
            useCaseCallback?.onFailure(Exception("Cannot perform adding of attachment to null form field."))
            return
        }

        // There are three paths: an attachment with a captured location starts at the address
        // save, one without a location goes straight to the attachment save, and a field without
        // an attachment is saved directly.
        if (field.attachment != null) {
            val attachment: TaskAttachment? = field.attachment
            if (attachment != null) {
                val capturedLocation: AddressEntity? = attachment.capturedLocation
                if (capturedLocation != null) {
                    addressDataSource.saveAddress(capturedLocation,
                        object : LoadDataCallback<AddressEntity> {
                            override fun onFailure(e: Exception) {
                                useCaseCallback?.onFailure(e)
                            }

                            override fun onSuccess(entity: AddressEntity?) {
                                Logger.d(TAG, "Succesfully saved FormField attachment address.")
                                // Swap in the stored address so that the attachment saved next
                                // refers to it.
                                attachment.capturedLocation = entity

                                saveAttachment(field, attachment)
                            }
                        })
                } else {
                    saveAttachment(field, attachment)
                }
            }
        } else {
            saveFormField(field)
        }

        // Success is reported as soon as the saves have been started. The save callbacks only
        // forward failures, so an error may still be reported after this.
        useCaseCallback?.onSuccess(null)
    }

    private fun saveFormField(field: FormField) {
        formFieldDataSource.saveField(field, object : LoadDataCallback<Void> {
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(v: Void?) {
                Logger.d(TAG, "FormField  successfully saved.")
            }
        })
    }

    /**
     * Saves the attachment and, on success, puts the stored copy on the field before saving the
     * field. The field save ends the chain with only a log line.
     */
    private fun saveAttachment(field: FormField, attachment: TaskAttachment) {
        attachmentDataSource.saveAttachment(attachment,
            object : LoadDataCallback<TaskAttachment> {
                override fun onFailure(e: Exception) {
                    useCaseCallback?.onFailure(e)
                }

                override fun onSuccess(savedAttachment: TaskAttachment?) {
                    Logger.d(TAG, "FormField attachment successfully saved.")
                    field.attachment = savedAttachment
                    saveFormField(field)
                }
            })
    }

    companion object {

        private val TAG: String = AddAttachmentToFormFieldUseCase::class.java.simpleName
    }

}
