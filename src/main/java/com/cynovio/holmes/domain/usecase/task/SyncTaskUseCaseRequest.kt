/*
 * Holds the inputs of a task sync: a batch of list items or a single task, the trigger, an action
 * and the current screen id. All fields default to null.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

data class SyncTaskUseCaseRequest(
    val action: Action? = null,
    val taskListItemViewModels: List<TaskListItemViewModel>? = null,
    val task: Task? = null,
    val syncTrigger: SyncTrigger? = null,
    val taskScreenId: String? = null
)
