/*
 * Implements the task action update detail contract by forwarding every call, unchanged and with
 * the caller's own callback, to one wrapped data source. It adds no caching, filtering or
 * threading of its own, so ordering, threading and error behaviour are whatever the wrapped source
 * provides. The companion factory builds instances from the concrete local source.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.local.TaskActionUpdateDetailLocalDataSource
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

/**
 * The constructor accepts any TaskActionUpdateDetailDataSource, so any implementation, including
 * another repository, can be wrapped; getInstance narrows this to the local implementation.
 */
class TaskActionUpdateDetailRepository(private val taskActionUpdateDetailLocalDataSource: TaskActionUpdateDetailDataSource) : TaskActionUpdateDetailDataSource {

    override fun create(taskActionUpdateDetail: TaskActionUpdateDetail, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        taskActionUpdateDetailLocalDataSource.create(taskActionUpdateDetail, callback)
    }

    override fun delete(taskActionUpdateDetail: TaskActionUpdateDetail, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        taskActionUpdateDetailLocalDataSource.delete(taskActionUpdateDetail, callback)
    }

    override fun delete(taskActionUpdateDetails: List<TaskActionUpdateDetail>, callback: LoadDataCallback<List<TaskActionUpdateDetail>>) {
        taskActionUpdateDetailLocalDataSource.delete(taskActionUpdateDetails, callback)
    }

    override fun deleteByTask(task: Task, callback: LoadDataCallback<Task>) {
        taskActionUpdateDetailLocalDataSource.deleteByTask(task, callback)
    }

    /**
     * The parameter is named tasks here but task in the interface, so callers using named
     * arguments must use the name of whichever static type they call through.
     */
    override fun deleteByTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        taskActionUpdateDetailLocalDataSource.deleteByTask(tasks, callback)
    }

    override fun deleteOnlineTaskActionUpdateDetailWithNullTask(callback: LoadDataCallback<Void>) {
        taskActionUpdateDetailLocalDataSource.deleteOnlineTaskActionUpdateDetailWithNullTask(callback)
    }

    override fun find(callback: LoadDataCallback<List<TaskActionUpdateDetail>>) {
        taskActionUpdateDetailLocalDataSource.find(callback)
    }

    override fun find(id: Int, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        taskActionUpdateDetailLocalDataSource.find(id, callback)
    }

    override fun find(isUploadable: Boolean, isFirst: Boolean, callback: LoadDataCallback<List<TaskActionUpdateDetail>>) {
        taskActionUpdateDetailLocalDataSource.find(isUploadable, isFirst, callback)
    }

    override fun find(isUploadable: Boolean, callback: LoadDataCallback<List<TaskActionUpdateDetail>>) {
        taskActionUpdateDetailLocalDataSource.find(isUploadable, callback)
    }

    override fun findByMobileId(mobileId: Int, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        taskActionUpdateDetailLocalDataSource.findByMobileId(mobileId, callback)
    }

    override fun findByWebId(taskId: String, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        taskActionUpdateDetailLocalDataSource.findByWebId(taskId, callback)
    }

    override fun saveTaskActionUpdateDetail(taskActionUpdateDetail: TaskActionUpdateDetail, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        taskActionUpdateDetailLocalDataSource.saveTaskActionUpdateDetail(taskActionUpdateDetail, callback)
    }

    companion object {
        /**
         * Simple class name, visible only within this module.
         */
        internal val TAG = TaskActionUpdateDetailRepository::class.java.simpleName

        /**
         * Builds a new repository on every call rather than caching one, so two calls give two
         * distinct wrappers even when passed the same local source.
         */
        fun getInstance(localDataSource: TaskActionUpdateDetailLocalDataSource): TaskActionUpdateDetailRepository {
            return TaskActionUpdateDetailRepository(localDataSource)
        }
    }
}
