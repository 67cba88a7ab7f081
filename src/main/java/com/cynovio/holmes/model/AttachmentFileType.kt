/*
 * Describes an attachment file type; its vals start as null or false, and only fileExtension is
 * public.
 */
package com.cynovio.holmes.model

class AttachmentFileType {
    val fileExtension: String? = null
    private val icon: String? = null
    private val isPhoto: Boolean = false
    private val mimeType: String? = null
}
