/*
 * Enum of update kinds, each with a fixed integer code from 0 to 5. fromInt maps a code back to
 * its constant by linear search.
 */
package com.cynovio.holmes.presentation.taskdetail.model

enum class TaskDetailUpdate private constructor(val intValue: Int) {
    ADD(0),
    EDIT(1),
    DELETE(2),
    TASK_ACTION_OFFLINE(3),
    TASK_ACTION_ONLINE(4),
    NONE(5);

    companion object {
        fun fromInt(value: Int): TaskDetailUpdate? {
            for (taskDetailUpdate in TaskDetailUpdate.values()) {
                if (taskDetailUpdate.intValue == value) {
                    return taskDetailUpdate
                }
            }
            // Codes outside 0 to 5, such as 7 or -1, return null rather than throwing.
            return null
        }
    }
}
