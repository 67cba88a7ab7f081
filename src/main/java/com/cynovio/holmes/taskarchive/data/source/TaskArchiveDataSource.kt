/*
 * Contract for archive storage where every operation returns a Deferred, which callers await to
 * get the archive or list.
 */
package com.cynovio.holmes.taskarchive.data.source

import com.cynovio.holmes.taskarchive.domain.model.TaskArchive
import kotlinx.coroutines.Deferred

interface TaskArchiveDataSource {
    fun createTaskArchiveAsync(taskArchive: TaskArchive): Deferred<TaskArchive>
    fun deleteAllAsync(archivedTasks: List<TaskArchive>): Deferred<List<TaskArchive>>
    fun findAllAsync(): Deferred<List<TaskArchive>>
}
