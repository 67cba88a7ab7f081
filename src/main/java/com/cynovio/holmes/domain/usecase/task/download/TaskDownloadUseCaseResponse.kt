/*
 * Wraps a download outcome code with success and error counts, writable only within the module,
 * plus tasks to delete.
 */
package com.cynovio.holmes.domain.usecase.task.download

import com.cynovio.holmes.model.repo.Task

/**
 * As a data class, its equals, hashCode and copy take only the response code, not the counters or
 * the task list.
 */
data class TaskDownloadUseCaseResponse(var taskDownloadResponseCode: TaskDownloadResponseCode) {

    var hasMoreTaskToDownload = false
    var numOfTasksDownloadedWithSuccess: Int = 0
        internal set
    var numOfTasksDownloadedWithErrors: Int = 0
        internal set
    var tasksTobeDeleted: List<Task> = ArrayList()
}
