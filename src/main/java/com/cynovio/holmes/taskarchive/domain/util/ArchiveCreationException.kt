/*
 * Exception holding a message, an optional task number and an optional cause.
 */
package com.cynovio.holmes.taskarchive.domain.util

class ArchiveCreationException(
    val msg: String,
    val taskNumber: String?,
    cause: Throwable? = null
) : Exception(msg, cause)
