/*
 * Inputs for running a task action: the action, its screen and network state, plus optional task
 * list items or a single task.
 */
package com.cynovio.holmes.domain.usecase.task.action

import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

data class ExecuteTaskActionUseCaseRequest(
    val action: Action
    , val taskScreen: TaskScreen
    , val isNetworkAvailable: Boolean
    , val taskListItemViewModels: MutableList<TaskListItemViewModel>? = null
    , val task: Task? = null
)
