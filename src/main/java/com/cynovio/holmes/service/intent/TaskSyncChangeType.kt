/*
 * Kinds of task sync status change, sent in broadcasts as ordinals.
 */
package com.cynovio.holmes.service.intent

enum class TaskSyncChangeType {
    TASK_PURGED,
    TASK_ARCHIVED,
    TASK_UNASSIGNED,
    FORBIDDEN,
    DOWNLOAD_COMPLETED
}
