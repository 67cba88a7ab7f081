/*
 * Forwards save and findByName straight to the local display config source and returns its promise
 * unchanged, so completion and failure come entirely from that source.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.deferred.Deferred
import com.cynovio.holmes.data.source.local.TaskListDisplayConfigLocalDataSource
import com.cynovio.holmes.model.repo.TaskListDisplayConfig

class TaskListDisplayConfigRepository(private val localDataSource: TaskListDisplayConfigLocalDataSource) : TaskListDisplayConfigDataSource {

    override fun save(taskListDisplayConfig: TaskListDisplayConfig): Deferred.Promise<Unit> {
        return localDataSource.save(taskListDisplayConfig)
    }

    override fun findByName(name: String): Deferred.Promise<TaskListDisplayConfig> {
        return localDataSource.findByName(name)
    }
}
