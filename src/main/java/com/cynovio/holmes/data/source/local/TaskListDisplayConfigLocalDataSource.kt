/*
 * Looks up task list display configs by name and saves them through a DAO, wrapping each call in a
 * new Deferred promise that resolves with the DAO's result or rejects with the caught exception.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.deferred.Deferred
import com.cynovio.holmes.dao.TaskListDisplayConfigDao
import com.cynovio.holmes.data.source.TaskListDisplayConfigDataSource
import com.cynovio.holmes.model.repo.TaskListDisplayConfig

class TaskListDisplayConfigLocalDataSource(private val dao: TaskListDisplayConfigDao) : TaskListDisplayConfigDataSource {
    override fun findByName(name: String): Deferred.Promise<TaskListDisplayConfig> = Deferred<TaskListDisplayConfig>().execute {
        try {
            resolve(dao.findByName(name))
        } catch (exception: Exception) {
            rejectWith(exception)
        }
    }

    override fun save(taskListDisplayConfig: TaskListDisplayConfig): Deferred.Promise<Unit> = Deferred<Unit>().execute {
        try {
            dao.save(taskListDisplayConfig)
            // Reached only when dao.save returned without throwing; otherwise the promise is
            // rejected instead.
            resolve(Unit)
        } catch (exception: Exception) {
            rejectWith(exception)
        }
    }
}
