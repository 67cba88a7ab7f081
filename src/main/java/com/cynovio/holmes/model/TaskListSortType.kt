/*
 * Sort direction with stored numeric codes and string resource keys.
 */
package com.cynovio.holmes.model

enum class TaskListSortType(val value: Int, val resId: String) {
    ASCENDING(1, "sort_type_ascending"),
    DESCENDING(2, "sort_type_descending");

    companion object {
        /**
         * Any unmatched code, such as 0 or 3, yields ASCENDING.
         */
        fun fromInt(intValue: Int) =
            values().firstOrNull { it.value == intValue } ?: default

        val default: TaskListSortType
            get() = ASCENDING
    }
}
