/*
 * Request body listing task ids, with screenFlag defaulting to 3.
 */
package com.cynovio.holmes.api.model

class AssignedTasksPost(val taskIds: List<String>, val screenFlag: Int? = TASK_SCREEN_FLAG) {
    companion object {
        private var TASK_SCREEN_FLAG = 3
    }
}
