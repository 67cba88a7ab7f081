/*
 * Upload failure flagging whether more pending updates are still being uploaded.
 */
package com.cynovio.holmes.domain.usecase.task.upload.v2

class TaskUploadException(val hasMoreUpdates: Boolean, cause: Throwable): Exception(cause)
