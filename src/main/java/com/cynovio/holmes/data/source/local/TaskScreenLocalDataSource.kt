/*
 * Adapts a nullable task-screen DAO to the callback-based data source interface. Each query runs
 * synchronously on the caller's thread and hands its result to onSuccess, while an SQLException
 * goes to onFailure. With a null DAO, lookups report success with null, or false for the
 * permission check, rather than failing. Cache clearing is left to the repository and throws here.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.TaskScreenDao
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.model.repo.TaskScreen
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

class TaskScreenLocalDataSource(private var taskScreenDao: TaskScreenDao?) : TaskScreenDataSource {

    override fun clearCache() = throw NotImplementedException("Cache is in repository level.")

    override fun findAll(callback: LoadDataCallback<List<TaskScreen>>) {
        try {
            callback.onSuccess(taskScreenDao?.findAll())
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    override fun findAssignedTaskScreenPermission(callback: LoadDataCallback<Boolean>) {
        try {
            // Permission is true only when the DAO returns a non-null value, so an empty result or
            // a null DAO both yield false.
            callback.onSuccess(taskScreenDao?.findAssignedTaskScreenPermission() != null)
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    override fun findById(taskScreenId: String, callback: LoadDataCallback<TaskScreen>) {
        try {
            callback.onSuccess(taskScreenDao?.find(taskScreenId))
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    override fun findByUrl(url: String, callback: LoadDataCallback<TaskScreen>) {
        try {
            callback.onSuccess(taskScreenDao?.findByUrl(url))
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    override fun replaceAll(taskScreens: List<TaskScreen>?, callback: LoadDataCallback<Void>) {
        try {
            // A null list skips the write but still reports success; unlike the lookups, any
            // Exception is caught here, not only SQLException.
            taskScreens?.let { taskScreenDao?.replaceAll(taskScreens) }
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }
}
