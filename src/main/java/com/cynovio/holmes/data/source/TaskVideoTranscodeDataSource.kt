/*
 * Declares how per-attachment transcoding flags are read, set and wiped, keyed by attachment id.
 */
package com.cynovio.holmes.data.source

interface TaskVideoTranscodeDataSource {
    fun isTranscodingAttachment(attachmentId: String): Boolean
    fun setIsTranscodingAttachment(attachmentId: String, isTranscoding: Boolean)
    fun clearTaskVideoTranscodeStatuses()
}
