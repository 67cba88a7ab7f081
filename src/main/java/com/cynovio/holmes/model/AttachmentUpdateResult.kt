/*
 * Carries the metadata of an uploaded attachment: owning task and tenant, author, upload and
 * capture times, and file details. Every property is nullable and starts as null.
 */
package com.cynovio.holmes.model

import com.cynovio.holmes.model.repo.AddressEntity
import java.util.Date

class AttachmentUpdateResult {
    var taskId: String? = null
    var tenantId: String? = null
    var id: String? = null
    var uploadedDateTime: Date? = null
    var authorId: String? = null
    /**
     * The capture location is kept as an AddressEntity, not as raw coordinates.
     */
    var capturedLocation: AddressEntity? = null
    var capturedDateTime: Date? = null
    var fileName: String? = null
    var mimeType: String? = null
    /**
     * length, height and width are nullable Ints, so a result without image dimensions leaves them
     * null.
     */
    var length: Int? = null
    var height: Int? = null
    var width: Int? = null

}
