/*
 * Carries the input for a task deletion, with the payload chosen by which companion factory built
 * it: a single task, a task list with a purge flag, task list view models, update details or
 * update task models. Each factory fills only its own payload and leaves the other fields null,
 * and the setters are private, so fields can only be filled from inside the class. A consumer has
 * to check which field is non-null to tell what kind of request it received.
 */
package com.cynovio.holmes.domain.usecase.task.delete

import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

class TaskDeleteUseCaseRequest {
    var task: Task? = null
        private set
    var taskList: List<Task>? = null
        private set
    var taskListViewModels: List<TaskListItemViewModel>? = null
        private set
    var updateDetails: List<TaskActionUpdateDetail>? = null
        private set
    var updateTaskModels: List<UpdateTaskModel>? = null
        private set
    /**
     * Only the task-list factory sets this; every other factory leaves it false.
     */
    var isPurgingTriggered = false
        private set

    companion object {

        /**
         * purgingTriggered defaults to false, so the one-argument call builds a request with the
         * flag off.
         */
        fun newInstance(tasks: List<Task>, purgingTriggered: Boolean = false): TaskDeleteUseCaseRequest {
            val request = TaskDeleteUseCaseRequest()
            request.taskList = tasks
            request.isPurgingTriggered = purgingTriggered
            return request
        }

        fun newInstanceWithTaskListViewModels(taskListViewModels: List<TaskListItemViewModel>): TaskDeleteUseCaseRequest {
            val request = TaskDeleteUseCaseRequest()
            request.taskListViewModels = taskListViewModels
            return request
        }

        fun newInstanceWithUpdateDetails(updateDetails: List<TaskActionUpdateDetail>): TaskDeleteUseCaseRequest {
            val request = TaskDeleteUseCaseRequest()
            request.updateDetails = updateDetails
            return request
        }

        fun newInstanceWithUpdateTaskModels(updateTaskModels: List<UpdateTaskModel>): TaskDeleteUseCaseRequest {
            val request = TaskDeleteUseCaseRequest()
            request.updateTaskModels = updateTaskModels
            return request
        }

        fun newInstance(task: Task): TaskDeleteUseCaseRequest {
            val request = TaskDeleteUseCaseRequest()
            request.task = task
            return request
        }
    }
}
