package com.cynovio.holmes.domain.usecase.task.load.v2

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.tasksnapshot.domain.model.TaskSnapshot

// Returns null when the stored snapshot cannot be parsed into a Task.
internal fun TaskSnapshot.toTask(): Task? {
    // Starts as null so a failed parse falls through to the cast and yields null instead of
    // throwing.
    var parsed: Any? = null
    try {
        parsed = GsonUtil.fromJson(this.taskSnapshot, Task::class.java, null)
    } catch (e: Exception) {
        Logger.e(GsonUtil.javaClass.simpleName, "Error encountered on content conversion (fromJson): $e")
    }
    // A cast to the nullable Task lets the null from a failed parse pass; a non-Task value would
    // throw ClassCastException here.
    return parsed as Task?
}
