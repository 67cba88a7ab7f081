/*
 * Describes one task attachment update: file name, MIME type, ids, deletion flag, capture time and
 * location, and optional data. Only data can change after construction.
 */
package com.cynovio.holmes.api.model

import java.util.Date

class UpdateTaskAttachmentModel(val id: String, val correlationId: String? = null,
                                val mobileTaskAttachmentId: Int, val isDeleted: Boolean = false,
                                val fileName: String, val objectId: String? = null,
                                val capturedDateTime: Date? = null,
                                val capturedLocation: Address? = null,
                                var data: String? = null, val mimeType: String)
