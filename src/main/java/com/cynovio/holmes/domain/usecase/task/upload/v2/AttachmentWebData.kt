/*
 * Fills attachment payloads for the v2 upload. The form-field variant hands its attachment to the
 * attachment variant, so both read the stored attachment by mobileTaskAttachmentId.
 */
package com.cynovio.holmes.domain.usecase.task.upload.v2

import com.cynovio.holmes.api.model.UpdateTaskAttachmentModel
import com.cynovio.holmes.api.model.UpdateTaskFormFieldModel
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.data.source.PhotoDataSource
import com.cynovio.holmes.domain.usecase.task.action.getData

/**
 * Puts the stored attachment's content into [UpdateTaskAttachmentModel.data], Base64-encoded, as
 * the web API takes it (empty when the file is gone).
 */
suspend fun UpdateTaskAttachmentModel.downloadViaWebData(attachmentDataSource: AttachmentDataSource, photoDataSource: PhotoDataSource? = null) {
    // Overwrites data on every call with whatever getData yields for the record found.
    data = attachmentDataSource.findByAttachmentId(mobileTaskAttachmentId).getData()
}

/** Loads the content of the field's attachment. */
suspend fun UpdateTaskFormFieldModel.downloadViaWebData(attachment: UpdateTaskAttachmentModel, attachmentDataSource: AttachmentDataSource) {
    // Fills the given attachment model in place rather than returning the data.
    attachment.downloadViaWebData(attachmentDataSource)
}
