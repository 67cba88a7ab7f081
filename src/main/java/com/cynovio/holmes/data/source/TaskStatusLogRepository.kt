/*
 * Implements TaskStatusLogDataSource by forwarding each call, together with the caller's callback,
 * to one wrapped source. It adds no caching and no change to the results. The constructor accepts
 * any TaskStatusLogDataSource, while getInstance accepts only the local implementation.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.local.TaskStatusLogLocalDataSource
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskStatusLog

/**
 * Each override is an expression body that returns whatever the wrapped call returns. Completion
 * and errors therefore reach the caller only through the callback it passed in.
 */
class TaskStatusLogRepository(private val taskStatusLogLocalDataSource: TaskStatusLogDataSource) :
        TaskStatusLogDataSource {

    override fun create(taskStatusLog: TaskStatusLog,
                        callback: LoadDataCallback<TaskStatusLog>) =
            taskStatusLogLocalDataSource.create(taskStatusLog, callback)

    override fun deleteByTaskActionId(taskActionMobileId: Int,
                                      callback: LoadDataCallback<Void>) =
            taskStatusLogLocalDataSource.deleteByTaskActionId(taskActionMobileId, callback)

    /**
     * Deleting the latest log is keyed by the whole Task, so the wrapped source decides which log
     * counts as latest.
     */
    override fun deleteLatestStatusLog(task: Task, callback: LoadDataCallback<Void>) =
            taskStatusLogLocalDataSource.deleteLatestStatusLog(task, callback)

    override fun findByMobileTaskIdAndStatus(taskMobileId: Int,
                                             taskStatus: String,
                                             callback: LoadDataCallback<TaskStatusLog>) =
            taskStatusLogLocalDataSource.findByMobileTaskIdAndStatus(taskMobileId, taskStatus, callback)

    override fun findByTaskIdAndStatus(taskId: String,
                                       taskStatus: String,
                                       callback: LoadDataCallback<TaskStatusLog>) =
            taskStatusLogLocalDataSource.findByTaskIdAndStatus(taskId, taskStatus, callback)

    override fun findLatestLogByMaxMobileId(task: Task, callback: LoadDataCallback<TaskStatusLog>) =
            taskStatusLogLocalDataSource.findLatestLogByMaxMobileId(task, callback)

    companion object {
        // Holds the simple class name, visible across the module because it is internal.
        internal val TAG = TaskStatusLogRepository::class.java.simpleName

        // Builds a new repository on each call. The parameter type requires the local
        // implementation, which the public constructor does not.
        fun getInstance(localDataSource: TaskStatusLogLocalDataSource) =
                TaskStatusLogRepository(localDataSource)
    }
}
