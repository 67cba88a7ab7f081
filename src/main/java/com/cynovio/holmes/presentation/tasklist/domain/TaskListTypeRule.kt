/*
 * Lists four task list modes, each with a string key and a fixed set of flags. The flags control
 * the toolbar icons, the status badge, item clicks, resync, the create button and image flipping.
 * The View receives one mode through setTaskListTypeRule.
 */
package com.cynovio.holmes.presentation.tasklist.domain

enum class TaskListTypeRule(
    val value: String,
    val isSearchIconVisible: Boolean,
    val isRefreshIconVisible: Boolean,
    val isStatusBadgeVisible: Boolean,
    val isListItemClickEnabled: Boolean,
    val isResyncIconVisible: Boolean,
    val isShowCreateTaskFabBtn: Boolean,
    val isFlipImageEnabled: Boolean,
    val isSortIconVisible: Boolean,
    val isFilterIconVisible: Boolean
) {
    /**
     * TASK_LIST is the only mode that shows the create button, the sort icon and the filter icon.
     */
    TASK_LIST(
        "TaskList",
        isSearchIconVisible = true,
        isRefreshIconVisible = false,
        isStatusBadgeVisible = true,
        isListItemClickEnabled = true,
        isResyncIconVisible = false,
        isShowCreateTaskFabBtn = true,
        isFlipImageEnabled = true,
        isSortIconVisible = true,
        isFilterIconVisible = true
    ),
    /**
     * OUTGOING is the only mode that disables item clicks and the only one that shows the resync
     * icon.
     */
    OUTGOING(
        "Outgoing",
        isSearchIconVisible = false,
        isRefreshIconVisible = true,
        isStatusBadgeVisible = false,
        isListItemClickEnabled = false,
        isResyncIconVisible = true,
        isShowCreateTaskFabBtn = false,
        isFlipImageEnabled = false,
        isSortIconVisible = false,
        isFilterIconVisible = false
    ),
    HISTORY(
        "History",
        isSearchIconVisible = false,
        isRefreshIconVisible = true,
        isStatusBadgeVisible = false,
        isListItemClickEnabled = true,
        isResyncIconVisible = false,
        isShowCreateTaskFabBtn = false,
        isFlipImageEnabled = false,
        isSortIconVisible = false,
        isFilterIconVisible = false
    ),
    /**
     * SEARCH matches TASK_LIST except that it hides the create button, the sort icon and the
     * filter icon.
     */
    SEARCH(
        "Search",
        isSearchIconVisible = true,
        isRefreshIconVisible = false,
        isStatusBadgeVisible = true,
        isListItemClickEnabled = true,
        isResyncIconVisible = false,
        isShowCreateTaskFabBtn = false,
        isFlipImageEnabled = true,
        isSortIconVisible = false,
        isFilterIconVisible = false
    );

    companion object {
        /**
         * Looks up a mode by an exact, case-sensitive match on value. For example, "TaskList"
         * returns TASK_LIST while "tasklist" or any unknown string returns null. values() builds a
         * new array on each call.
         */
        fun fromString(value: String): TaskListTypeRule? {
            return values().find { it.value == value }
        }
    }
}
