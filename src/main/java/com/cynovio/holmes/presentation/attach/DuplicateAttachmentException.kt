package com.cynovio.holmes.presentation.attach

/**
 * Thrown when the task already holds an attachment of the same file name.
 */
class DuplicateAttachmentException(fileName: String) : Exception("Duplicate attachment: $fileName")
