/*
 * Carries the retention period in days; its empty companion gives extension factories a place to
 * attach.
 */
package com.cynovio.holmes.taskarchive.domain.usecase

class DeleteTaskArchiveUseCaseRequest(
    val historyRetentionInDays: Int
)  {

    companion object
}
