/*
 * Groups tasks under a label and due date and keeps a count of tasks for each status as they are
 * added.
 */
package com.cynovio.holmes.model.view

import com.cynovio.holmes.model.repo.Task

class TaskGroupViewModel {
    var label: String? = null
    var dueDate: Long? = null
    var taskList: List<Task>? = null
        private set
    val taskStatusMap: MutableMap<String, Int> = HashMap()

    /**
     * A task with a null status is not counted. With statuses OPEN, OPEN and DONE, the map ends as
     * OPEN=2 and DONE=1.
     */
    private fun updateTaskStatus(task: Task) {
        val taskStatus = task.taskStatus
        val taskStatusNumericValue = taskStatusMap[taskStatus]
        if (taskStatusNumericValue == null) {
            taskStatus?.let { taskStatusMap.put(it, 1) }
        } else {
            taskStatus?.let { taskStatusMap.put(it, taskStatusNumericValue.plus(1)) }
        }
    }

    /**
     * Creates the list on first use; only this method assigns the list, so the ArrayList cast
     * holds.
     */
    fun addTask(task: Task) {
        if (taskList == null)
            taskList = ArrayList()
        (taskList as ArrayList<Task>).add(task)
        updateTaskStatus(task)
    }
}
