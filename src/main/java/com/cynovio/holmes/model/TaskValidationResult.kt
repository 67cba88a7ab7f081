/*
 * Collects the outcome of validating tasks before submission into separate buckets. Each add
 * method appends the item to a list and its task number to a parallel list, keeping both in
 * insertion order; the has methods report whether a bucket is non-empty. Errors and not-allowed
 * tasks share one task number list, so hasTasksWithErrors counts both kinds.
 */
package com.cynovio.holmes.model

import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

class TaskValidationResult {
    /**
     * Task numbers from both addToTasksWithError and addToTasksNotAllowedToBeSubmitted; duplicates
     * are kept.
     */
    var tasksWithErrorString: MutableList<String> = mutableListOf()
    var taskWithError: MutableList<TaskListItemViewModel> = mutableListOf()
    val tasksToBeSubmittedImmediately: MutableList<TaskListItemViewModel> = mutableListOf()
    val tasksToBeSubmittedImmediatelyTaskNumbers: MutableList<String> = mutableListOf()
    val tasksNotAllowedToBeSubmitted = mutableListOf<Task>()
    val tasksForMissingFieldsConfirmation = mutableListOf<TaskListItemViewModel>()
    var tasksForMissingFieldsConfirmationTaskNumbers: MutableList<String> = mutableListOf()
    /**
     * Neither map is written by this class's methods; callers assign or fill them.
     */
    var missingFormFields: MutableMap<String, List<String>> = mutableMapOf()
    var formFieldsWithErrors: MutableMap<String, List<String>> = mutableMapOf()

    fun addToTasksWithError(model: TaskListItemViewModel) {
        tasksWithErrorString.add(model.taskNumber)
        taskWithError.add(model)
    }

    fun addToTasksToBeSubmittedWithMissingFieldsConfirmation(model: TaskListItemViewModel) {
        tasksForMissingFieldsConfirmationTaskNumbers.add(model.taskNumber)
        tasksForMissingFieldsConfirmation.add(model)
    }

    fun addToTasksToBeSubmittedImmediately(model: TaskListItemViewModel) {
        tasksToBeSubmittedImmediatelyTaskNumbers.add(model.taskNumber)
        tasksToBeSubmittedImmediately.add(model)
    }

    fun addToTasksNotAllowedToBeSubmitted(task: Task) {
        tasksWithErrorString.add(task.taskNumber)
        tasksNotAllowedToBeSubmitted.add(task)
    }

    fun hasTasksWithErrors(): Boolean =
        tasksWithErrorString.isNotEmpty()

    /**
     * Checks only the immediate list, not the missing-fields confirmation list.
     */
    fun hasTasksForSubmission(): Boolean =
        tasksToBeSubmittedImmediately.isNotEmpty()

    fun hasTasksNotAllowedToBeSubmitted(): Boolean =
        tasksNotAllowedToBeSubmitted.isNotEmpty()

    fun hasTasksForMissingFieldsConfirmation(): Boolean =
        tasksForMissingFieldsConfirmation.isNotEmpty()
}
