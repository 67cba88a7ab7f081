package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.TaskActionUpdateDetailDao
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

/**
 * Local implementation of the [TaskActionUpdateDetailDataSource].
 *
 * Creates, updates, deletes, and retrieves task action update detail data from the local data store.
 *
 * @param taskActionUpdateDetailDao The data access object for saving task action update detail `TaskActionUpdateDetail` objects to the local data store.
 *
 * @constructor Creates an instance of the local implementation of the [TaskActionUpdateDetailDataSource].
 *
 */
class TaskActionUpdateDetailLocalDataSource(private val taskActionUpdateDetailDao: TaskActionUpdateDetailDao) : TaskActionUpdateDetailDataSource {

    /**
     * TAG is the class's simple name, used to mark log entries from this data source.
     */
    companion object {
        private val TAG = TaskActionUpdateDetailLocalDataSource::class.java.simpleName
    }

    /**
     * Creates the specified task action update detail.
     *
     * @param taskActionUpdateDetail The task action update detail to be created.
     * @param callback The callback to execute after this method has completed.
     */
    override fun create(taskActionUpdateDetail: TaskActionUpdateDetail, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        try {
            taskActionUpdateDetailDao.create(taskActionUpdateDetail)
            callback.onSuccess(taskActionUpdateDetail)
        } catch (exception: Exception) {
            callback.onFailure(exception)
        }

    }

    /**
     * Deletes the specified task action update detail.
     *
     * @param taskActionUpdateDetail The task action update detail to be deleted.
     * @param callback The callback to execute after this method has completed.
     */
    override fun delete(taskActionUpdateDetail: TaskActionUpdateDetail, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        // The DAO runs the delete inside callBatchTask, so the callback fires from within that
        // batch rather than after it returns.
        taskActionUpdateDetailDao.callBatchTask({
            try {
                // The callback gets onSuccess only when at least one row was removed. When zero
                // rows are removed, a warning is logged and onFailure is called.
                if (taskActionUpdateDetailDao.delete(taskActionUpdateDetail) > 0) {
                    callback.onSuccess(taskActionUpdateDetail)
                } else {
                    Logger.w(TAG, "TaskActionUpdateDetail record not deleted.")
                    callback.onFailure(Exception("TaskActionUpdateDetail record not deleted."))
                }
            } catch (exception: Exception) {
                callback.onFailure(exception)
            }
        })
    }

    /**
     * Deletes the [TaskActionUpdateDetail] objects linked to the tasks in the specified list.
     *
     * @param tasks The list of tasks used to find and delete linked task action update details.
     * @param callback The callback to execute after this method has completed.
     */
    override fun deleteByTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        // Holds only the most recent failure. Every task is still attempted, so one bad task does
        // not stop the rest from being deleted.
        var possibleException: Exception? = null
        tasks.forEach {
            try {
                // A task needs either a web id or a positive mobile task id. A mobile task id of
                // zero or below counts as absent, so a task with neither is reported as a failure.
                if (it.id == null && it.mobileTaskId <= 0) {
                    throw Exception("Cannot delete task. Web task id and mobile task id is not provided.")
                }
                // The web id takes priority. When both ids are present, only rows linked by the
                // web id are deleted, and the mobile task id is ignored.
                if (it.id != null) {
                    taskActionUpdateDetailDao.deleteByTaskId(it.id!!)
                } else if (it.mobileTaskId > 0) {
                    taskActionUpdateDetailDao.deleteByMobileTaskId(it.mobileTaskId)
                }
            } catch (exception: Exception) {
                // Earlier failures are overwritten. With failures on tasks 2 and 5, only task 5's
                // exception reaches the callback, while both are logged.
                possibleException = exception
                Logger.e(TAG, "Failed to delete task action update detail using web task id and mobile task id. task number: ${it.toLogString()}", exception)
            }
        }

        // The callback runs once, after the whole list is processed. Any failure reports onFailure
        // even though the other tasks' rows were already deleted. An empty list reports onSuccess
        // with that empty list.
        if (possibleException != null) {
            callback.onFailure(possibleException!!)
        } else {
            callback.onSuccess(tasks)
        }
    }

    /**
     * Deletes with a null task any online task action update detail found in the local data store.
     *
     * @param callback The callback to execute after this method has completed.
     */
    override fun deleteOnlineTaskActionUpdateDetailWithNullTask(callback: LoadDataCallback<Void>) {
        taskActionUpdateDetailDao.callBatchTask({
            try {
                // All records are loaded and then filtered in memory. Only records that are online
                // and have no task are removed, each by its mobileId.
                val taskActionUpdateDetailList = taskActionUpdateDetailDao.findAll()
                taskActionUpdateDetailList.filter { it.isOnline && it.task == null }.forEach {
                    taskActionUpdateDetailDao.deleteById(it.mobileId)
                }
                // The callback is typed on Void, so success carries null.
                callback.onSuccess(null)
            } catch (sqlException: Exception) {
                // If a delete fails partway, the records removed before it stay removed unless
                // callBatchTask rolls the batch back.
                callback.onFailure(sqlException)
            }
        })
    }

    /**
     * Find and retrieve all task action update details.
     *
     * @param callback The callback to execute after this method has completed.
     */
    override fun find(callback: LoadDataCallback<List<TaskActionUpdateDetail>>) {
        try {
            callback.onSuccess(taskActionUpdateDetailDao.findAll())
        } catch (exception: Exception) {
            callback.onFailure(exception)
        }
    }

    /**
     * Finds a task action update detail with the specified mobile ID.
     *
     * @param mobileId The mobile ID corresponding to the task action update detail being retrieved.
     * @param callback The callback to execute after this method has completed.
     */
    override fun findByMobileId(mobileId: Int, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        try {
            // This looks up by the task's mobile id through findByTaskMobileId, not by the
            // detail's own mobile id. The value found, which may be null, goes straight to
            // onSuccess.
            callback.onSuccess(taskActionUpdateDetailDao.findByTaskMobileId(mobileId))
        } catch (sqlException: Exception) {
            callback.onFailure(sqlException)
        }
    }

    /**
     * Finds a task action update detail with the specified web ID.
     *
     * @param taskId The web ID corresponding to the task action update detail being retrieved.
     * @param callback The callback to execute after this method has completed.
     */
    override fun findByWebId(taskId: String, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        try {
            // The taskId is matched against the task's web id. Whatever the DAO returns is passed
            // on unchanged.
            callback.onSuccess(taskActionUpdateDetailDao.findByWebTaskId(taskId))
        } catch (sqlException: Exception) {
            callback.onFailure(sqlException)
        }
    }

    /**
     * Save the task action update detail in the local data store.
     *
     * @param taskActionUpdateDetail The task action update detail to be saved.
     * @param callback The callback to execute after this method has completed.
     */
    override fun saveTaskActionUpdateDetail(taskActionUpdateDetail: TaskActionUpdateDetail, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        try {
            // save is used here, whereas create uses the DAO's create. Which one inserts and which
            // one updates is decided by the DAO.
            taskActionUpdateDetailDao.save(taskActionUpdateDetail)
            callback.onSuccess(taskActionUpdateDetail)
        } catch (exception: Exception) {
            callback.onFailure(exception)
        }
    }

    /**
     * Deletes the specified list of task action update details.
     *
     * @param taskActionUpdateDetails The task action update details to be deleted.
     * @param callback The callback to execute after this method has completed.
     *
     */
    override fun delete(taskActionUpdateDetails: List<TaskActionUpdateDetail>, callback: LoadDataCallback<List<TaskActionUpdateDetail>>) {
        taskActionUpdateDetailDao.callBatchTask({
            var possibleException: Exception? = null
            // Each detail is deleted independently. A detail that matches no row is not treated as
            // a failure, unlike the single-item delete.
            taskActionUpdateDetails.forEach {
                try {
                    taskActionUpdateDetailDao.delete(it)
                } catch (exception: Exception) {
                    possibleException = exception
                    Logger.e(TAG, "Failed to delete task action update detail. Detail: $it", exception)
                }
            }

            // Only the last exception is reported, and it is reported after every item was
            // attempted. An empty list reports onSuccess.
            if (possibleException != null) {
                callback.onFailure(possibleException!!)
            } else {
                callback.onSuccess(taskActionUpdateDetails)
            }
        })
    }

    /**
     * Finds/Retrieves the task action update detail with the specified mobile ID.
     *
     * @param mobileId The mobile ID of the task action update detail to be retrieved.
     * @param callback The callback to execute after this method has completed.
     */
    override fun find(mobileId: Int, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        try {
            // Unlike findByMobileId, this looks up by the detail's own mobile id.
            callback.onSuccess(taskActionUpdateDetailDao.find(mobileId))
        } catch (sqlException: Exception) {
            callback.onFailure(sqlException)
        }
    }

    /**
     * Finds/Retrieves the task action update detail with the specified online and deleted status.
     *
     * @param isOnline Indicates whether or not the task action update detail to be retrieved is online.
     * @param isDeleted Indicates whether or not the task action update detail to be retrieved is deleted.
     *
     * @param callback The callback to execute after this method has completed.
     */
    override fun find(isOnline: Boolean, isDeleted: Boolean, callback: LoadDataCallback<List<TaskActionUpdateDetail>>) {
        try {
            callback.onSuccess(taskActionUpdateDetailDao.findAll(isOnline, isDeleted))
        } catch (sqlException: Exception) {
            callback.onFailure(sqlException)
        }
    }

    /**
     * Finds and retrieves the list of task action update details having the specified online status.
     *
     * @param isOnline Indicates whether or not the task action update detail to be retrieved is online.
     * @param callback The callback to execute after this method has completed.
     */
    override fun find(isOnline: Boolean, callback: LoadDataCallback<List<TaskActionUpdateDetail>>) {
        try {
            callback.onSuccess(taskActionUpdateDetailDao.findAll(isOnline))
        } catch (sqlException: Exception) {
            callback.onFailure(sqlException)
        }
    }

    /**
     * Deletes all task action update detail records linked to the specified task.
     *
     * @param task The task that is linked to the specified task action update detail records to be deleted.
     * @param callback The callback to execute after this method has completed.
     */
    override fun deleteByTask(task: Task, callback: LoadDataCallback<Task>) {
        taskActionUpdateDetailDao.callBatchTask({
            try {
                // Only the mobile task id is used here. A task known only by its web id has
                // nothing deleted, and success is still reported.
                taskActionUpdateDetailDao.deleteByMobileTaskId(task.mobileTaskId)
                callback.onSuccess(task)
            } catch (sqlException: Exception) {
                callback.onFailure(sqlException)
            }
        })
    }
}
