/*
 * Declares callback-based creation, deletion and lookup of task status logs. Logs are keyed by
 * task mobile id, task action mobile id, a string task id, a status, or a whole Task.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskStatusLog

interface TaskStatusLogDataSource {

    fun create(taskStatusLog: TaskStatusLog,
               callback: LoadDataCallback<TaskStatusLog>)

    fun deleteByTaskActionId(taskActionMobileId: Int,
                             callback: LoadDataCallback<Void>)

    fun deleteLatestStatusLog(task: Task,
                              callback: LoadDataCallback<Void>)

    /**
     * The two status lookups differ only in key type: an Int mobile id here, and a String task id
     * in the next one.
     */
    fun findByMobileTaskIdAndStatus(taskMobileId: Int,
                                    taskStatus: String,
                                    callback: LoadDataCallback<TaskStatusLog>)

    fun findByTaskIdAndStatus(taskId: String,
                              taskStatus: String,
                              callback: LoadDataCallback<TaskStatusLog>)


    fun findLatestLogByMaxMobileId(task: Task,
                                   callback: LoadDataCallback<TaskStatusLog>)
}
