/*
 * Holds the same three values as TaskActionRequestEvent in a distinct type, so handlers can tell
 * the two requests apart by class alone; the alert flag stays private behind
 * doDisplaySuccessAlert().
 */
package com.cynovio.holmes.presentation.tasklist.event

import com.cynovio.holmes.model.Action
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

class TaskActionWithoutMandatoryCheckRequestEvent(val tasks: List<TaskListItemViewModel>, val action: Action, private val doDisplaySuccessAlert: Boolean) {

    fun doDisplaySuccessAlert(): Boolean {
        return doDisplaySuccessAlert
    }
}
