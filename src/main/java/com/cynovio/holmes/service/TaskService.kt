/*
 * Helps task screens decide whether a task may be edited, and builds the confirmation shown after
 * tasks are queued for sending. Editing needs the screen's form-edit permission and the task
 * status to appear in its formEdited list. The variant taking a Task also refuses archived tasks.
 * The success message picks a singular or plural string resource, worded for applications or tasks
 * depending on whether the screen allows creating tasks. It fills that resource with the quoted,
 * comma-separated task numbers.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.domain.usecase.task.TaskToTaskListItemViewModelTransformer
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.util.InjectionCore
import java.text.MessageFormat

class TaskService: HolmesService() {
    var serviceTypeService: ServiceTypeService? = null
    private val transformer = TaskToTaskListItemViewModelTransformer(
        InjectionCore.provideServiceTypeDataSource()
    )

    /**
     * Each number is quoted and followed by ", ", then the last two characters are cut, giving
     * "12", "15". An empty list returns early, so delete never gets a negative start.
     */
    private fun getTaskNumbersCSVFromListOfTasks(tasks: List<Task>): String {
        if (tasks.isEmpty()) {
            return HolmesPreferences.EMPTY_STRING
        }

        val builder = StringBuilder()
        for (task in tasks) {
            builder.append("\"")
            builder.append(task.taskNumber)
            builder.append("\"")
            builder.append(", ")
        }
        // builder.length - 2 removes the trailing ", " separator; this relies on at least one task
        // having been appended.
        val csv = builder.delete(builder.length - 2, builder.length)
        return csv.toString()
    }

    /**
     * Same quoting as getTaskNumbersCSVFromListOfTasks, but reads taskNumber from list item view
     * models; for 7 and 8 it yields "7", "8".
     */
    private fun getTaskNumbersCSVFromListOfTasksModel(tasks: List<TaskListItemViewModel>): String {
        if (tasks.isEmpty()) {
            return HolmesPreferences.EMPTY_STRING
        }

        val builder = StringBuilder()
        for (task in tasks) {
            builder.append("\"")
            builder.append(task.taskNumber)
            builder.append("\"")
            builder.append(", ")
        }
        val csv = builder.delete(builder.length - 2, builder.length)
        return csv.toString()
    }

    /**
     * Exactly one task picks the singular resource; zero or several pick the plural one.
     * MessageFormat fills the {0} placeholder, if the chosen string has one, with the task-number
     * list.
     */
    fun buildPendingSyncQueueSuccessMessage(tasks: List<TaskListItemViewModel>, taskScreen: TaskScreen): String {
        val message: String?

        if (taskScreen.isAllowedToCreateTask) {
            message = if (tasks.size == 1) {
                context?.resources?.getString(R.string.application_queued_outgoing)
            } else {
                context?.resources?.getString(R.string.applications_queued_outgoing)
            }
        } else {
            message = if (tasks.size == 1) {
                context?.resources?.getString(R.string.task_queued_outgoing)
            } else {
                context?.resources?.getString(R.string.tasks_queued_outgoing)
            }
        }

        return MessageFormat.format(message, getTaskNumbersCSVFromListOfTasksModel(tasks))
    }

    // The form is editable when the screen allows form editing
    // and the task's status is one of the screen's editable statuses
    fun isFormEditable(task: Task, screen: TaskScreen?): Boolean {
        // A missing screen means nothing is editable.
        if (screen == null) {
            return false
        }

        var flag = screen.isAllowedToEditForm()

        if (flag) {
            // formEdited is asserted non-null once editing is allowed, and the status must equal
            // one of its entries.
            flag = screen.formEdited!!.toList().contains(task.taskStatus)
        }

        return flag
    }

    /**
     * Same rule as isFormEditable but takes only the status; a null status matches only if
     * formEdited holds a null entry.
     */
    fun isTaskEditable(taskStatus: String?, screen: TaskScreen?): Boolean {
        if (screen == null) {
            return false
        }

        var flag = screen.isAllowedToEditForm()

        if (flag) {
            flag = screen.formEdited!!.toList().contains(taskStatus)
        }

        return flag
    }

    /**
     * A task with any archiveDate is never editable. A null task skips the archive check and is
     * then matched by a null status.
     */
    fun isTaskEditable(task: Task?, screen: TaskScreen?): Boolean {
        return if (screen == null || task?.archiveDate != null) {
            false
        } else {
            var flag = screen.isAllowedToEditForm()

            if (flag) {
                flag = screen.formEdited!!.toList().contains(task?.taskStatus)
            }

            flag
        }
    }

    /**
     * Companion object
     */
    companion object {
        private val TAG = TaskService::class.java.simpleName
    }
}
