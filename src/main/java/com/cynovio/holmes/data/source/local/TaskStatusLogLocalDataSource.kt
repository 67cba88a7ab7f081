/*
 * Wraps the task status log DAO in the callback style: each create, delete and lookup runs
 * synchronously and passes its result to onSuccess or any exception to onFailure.
 * deleteLatestStatusLog is built on findLatestLogByMaxMobileId, which picks the latest log by the
 * task's server id when one is set, and otherwise by its mobile task id.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.TaskStatusLogDao
import com.cynovio.holmes.data.source.TaskStatusLogDataSource
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskStatusLog

class TaskStatusLogLocalDataSource(private val taskStatusLogDao: TaskStatusLogDao)
    : TaskStatusLogDataSource {

    override fun create(taskStatusLog: TaskStatusLog, callback: LoadDataCallback<TaskStatusLog>) {
        try {
            taskStatusLogDao.create(taskStatusLog)
            // The callback receives the same object passed in, as handed to the DAO.
            callback.onSuccess(taskStatusLog)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun deleteByTaskActionId(taskActionId: Int, callback: LoadDataCallback<Void>) {
        try {
            taskStatusLogDao.deleteByTaskActionId(taskActionId)
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun deleteLatestStatusLog(task: Task, callback: LoadDataCallback<Void>) {
        try {
            // Deletion reuses the latest-log lookup, so it follows the same choice between server
            // id and mobile task id.
            findLatestLogByMaxMobileId(task, object : LoadDataCallback<TaskStatusLog> {
                override fun onFailure(e: Exception) {
                    callback.onFailure(e)
                }

                override fun onSuccess(taskStatusLog: TaskStatusLog?) {
                    // A null log means nothing to delete, and success is still reported. If delete
                    // throws, findLatestLogByMaxMobileId catches it and routes it through the
                    // inner onFailure to this method's callback.
                    taskStatusLog?.let { taskStatusLogDao.delete(taskStatusLog) }
                    callback.onSuccess(null)
                }
            })
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findByMobileTaskIdAndStatus(mobileTaskId: Int, taskStatus: String,
                                             callback: LoadDataCallback<TaskStatusLog>) {
        try {
            callback.onSuccess(taskStatusLogDao.findByMobileTaskIdAndStatus(mobileTaskId,
                    taskStatus))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findByTaskIdAndStatus(taskId: String, taskStatus: String,
                                       callback: LoadDataCallback<TaskStatusLog>) {
        try {
            callback.onSuccess(taskStatusLogDao.findByTaskIdAndStatus(taskId, taskStatus))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findLatestLogByMaxMobileId(task: Task, callback: LoadDataCallback<TaskStatusLog>) {
        var taskStatusLog: TaskStatusLog?
        try {
            // The server id wins whenever it is non-null. For example, id null and mobileTaskId 7
            // queries findByMobileTaskIdAndMaxMobileId(7), while an id of "abc" ignores the mobile
            // id entirely.
            task.id?.let {
                taskStatusLog = taskStatusLogDao.findByTaskIdAndMaxMobileId(task.id!!)
                callback.onSuccess(taskStatusLog)
            } ?: run {
                if (task.mobileTaskId > 0) {
                    taskStatusLog = taskStatusLogDao.findByMobileTaskIdAndMaxMobileId(
                        task.mobileTaskId)
                    callback.onSuccess(taskStatusLog)
                }
            }
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }
}
