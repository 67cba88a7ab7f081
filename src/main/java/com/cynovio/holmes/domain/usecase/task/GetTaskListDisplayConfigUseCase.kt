/*
 * Fetches a task list display configuration by name and returns the data source's promise
 * directly; the data source defaults to InjectionCore's but can be passed in.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.deferred.Deferred
import com.cynovio.holmes.data.source.TaskListDisplayConfigDataSource
import com.cynovio.holmes.model.repo.TaskListDisplayConfig
import com.cynovio.holmes.util.InjectionCore

class GetTaskListDisplayConfigUseCase(
        private val taskListDisplayConfigDataSource: TaskListDisplayConfigDataSource =
                InjectionCore.provideTaskListDisplayConfigDataSource()) {
    fun executeFor(name: String): Deferred.Promise<TaskListDisplayConfig> {
        return taskListDisplayConfigDataSource.findByName(name)
    }
}
