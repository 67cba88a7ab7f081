/*
 * Immutable request to run an action on the given task rows, with a flag for whether a success
 * alert should follow.
 */
package com.cynovio.holmes.presentation.tasklist.event

import com.cynovio.holmes.model.Action
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

class TaskActionRequestEvent(val tasks: List<TaskListItemViewModel>, val action: Action, private val doDisplaySuccessAlert: Boolean) {

    fun doDisplaySuccessAlert(): Boolean {
        return doDisplaySuccessAlert
    }
}
