/*
 * Holds one remark message with its time and an optional attachment.
 */
package com.cynovio.holmes.api.model

import java.util.Date

class UpdateTaskRemarkModel(
        val message: String,
        val timestamp: Date,
        val attachment: UpdateTaskAttachmentModel? = null
)
