/*
 * Signals a refused task download; @JvmOverloads gives Java callers a no-argument constructor.
 */
package com.cynovio.holmes.domain.usecase.task.download

class TaskDownloadPermissionDeniedException
@JvmOverloads constructor(msg: String = "User has no task screen with assigned permission")
    : Exception(msg)
