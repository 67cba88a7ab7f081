/*
 * Saves a task list display configuration by returning the data source's save promise directly.
 * The data source defaults to the injected one but can be passed in.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.deferred.Deferred
import com.cynovio.holmes.data.source.TaskListDisplayConfigDataSource
import com.cynovio.holmes.model.repo.TaskListDisplayConfig
import com.cynovio.holmes.util.InjectionCore

class SaveTaskListDisplayConfigUseCase(
    private val taskListDisplayConfigDataSource: TaskListDisplayConfigDataSource = InjectionCore.provideTaskListDisplayConfigDataSource()
) {
    /**
     * No work happens here. Completion and errors come only from the returned promise.
     */
    fun executeFor(taskListDisplayConfig: TaskListDisplayConfig): Deferred.Promise<Unit> {
        return taskListDisplayConfigDataSource.save(taskListDisplayConfig)
    }
}
