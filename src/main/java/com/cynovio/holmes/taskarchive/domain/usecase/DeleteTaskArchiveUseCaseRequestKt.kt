/*
 * Adds a companion factory that wraps a new DeleteTaskArchiveUseCaseRequest in the UseCaseRequest
 * the use case expects.
 */
package com.cynovio.holmes.taskarchive.domain.usecase

import com.cynovio.holmes.commons.usecase.UseCaseRequest

fun DeleteTaskArchiveUseCaseRequest.Companion.createUseCaseRequest(historyRetentionInDays: Int) = UseCaseRequest(
    DeleteTaskArchiveUseCaseRequest(historyRetentionInDays)
)
