/*
 * Carries the selected task rows, an action and a select-all flag into a mandatory-field check,
 * and lets callers replace each of the three after construction.
 */
package com.cynovio.holmes.presentation.tasklist.event

import com.cynovio.holmes.model.Action
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

class TaskActionMandatoryCheckRequestEvent(getTasks: List<TaskListItemViewModel>, var action: Action, var isSelectedAll: Boolean) {
    /**
     * Outside code can change the list only through setGetTasks, while action stays publicly
     * writable.
     */
    var tasks: List<TaskListItemViewModel> = getTasks
        private set

    fun setGetAction(getAction: Action) {
        this.action = getAction
    }

    fun setGetTasks(getTasks: List<TaskListItemViewModel>) {
        this.tasks = getTasks
    }
}
