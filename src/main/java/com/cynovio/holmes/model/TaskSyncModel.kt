/*
 * Sync delta of inserted, updated and deleted tasks; lists start empty but may be set null.
 */
package com.cynovio.holmes.model

import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.taskstub.domain.model.TaskStub

class TaskSyncModel {
    var inserted: List<TaskStub>? = mutableListOf()
    var deleted: List<Task>? = mutableListOf()
    var updated: List<TaskStub>? = mutableListOf()
}
