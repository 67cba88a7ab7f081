/*
 * Lists the task list sort options, each with a stored int and a string resource name.
 */
package com.cynovio.holmes.model

enum class TaskListSortField(val value: Int, val resId: String) {
    ASSIGNED_DATE(1, "sort_field_assigned_date"),
    MODIFIED_DATE(2, "sort_field_modified_date"),
    DUE_DATE(3, "sort_field_due_date");

    companion object {
        /**
         * An unknown value, such as 0 or 4, returns default, which is MODIFIED_DATE.
         */
        fun fromInt(value: Int): TaskListSortField = TaskListSortField.values().find {
            value == it.value
        } ?: default

        val default = MODIFIED_DATE
    }
}
