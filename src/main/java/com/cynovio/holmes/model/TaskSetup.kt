/*
 * Attachment limits, publicly read-only; sizes default to 0 and types to null.
 */
package com.cynovio.holmes.model

class TaskSetup {
    var attachmentFileTypes: List<AttachmentFileType>? = null
        private set
    var maxAttachmentFileSize = 0
        private set
    var maxTotalAttachmentFileSize = 0
        private set
}
