/*
 * Declares saving and name lookup for task list display settings, both returning promises rather
 * than taking callbacks.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.deferred.Deferred
import com.cynovio.holmes.model.repo.TaskListDisplayConfig

interface TaskListDisplayConfigDataSource {

    fun save(taskListDisplayConfig: TaskListDisplayConfig): Deferred.Promise<Unit>

    fun findByName(name: String): Deferred.Promise<TaskListDisplayConfig>

}
