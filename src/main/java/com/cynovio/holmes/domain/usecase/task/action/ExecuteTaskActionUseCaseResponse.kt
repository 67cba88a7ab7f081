/*
 * Result of a task action: an optional task list or an optional single task.
 */
package com.cynovio.holmes.domain.usecase.task.action

import com.cynovio.holmes.model.repo.Task

data class ExecuteTaskActionUseCaseResponse(
    val tasks: List<Task>? = null
    , val task: Task? = null
)
