/*
 * Wraps a list of task rows as the only payload.
 */
package com.cynovio.holmes.presentation.tasklist.event

import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

class TaskListCancelRequestEvent(val tasks: List<TaskListItemViewModel>)
