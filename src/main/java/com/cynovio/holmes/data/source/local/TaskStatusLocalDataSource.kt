/*
 * Writes the full set of task statuses through the DAO and reports the outcome through the
 * callback, synchronously on the caller's thread.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.TaskStatusDao
import com.cynovio.holmes.data.source.TaskStatusDataSource
import com.cynovio.holmes.model.repo.TaskStatus

class TaskStatusLocalDataSource(private val taskStatusDao: TaskStatusDao) : TaskStatusDataSource {

    override fun replaceAll(taskStatuses: List<TaskStatus>?, callback: LoadDataCallback<Void>) {
        try {
            // A null list skips the DAO call yet still reports success with null.
            taskStatuses?.let { taskStatusDao.replaceAll(taskStatuses) }
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }
}
