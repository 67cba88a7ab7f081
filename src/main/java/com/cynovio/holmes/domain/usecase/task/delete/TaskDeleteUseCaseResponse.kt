/*
 * Carries the result of a task deletion back to the caller, holding one of four nullable payloads
 * picked by the factory used: a single task, a task list, update details or update models. It has
 * no purge flag or view-model list, so those request inputs have no field of their own here.
 */
package com.cynovio.holmes.domain.usecase.task.delete

import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

class TaskDeleteUseCaseResponse {

    var task: Task? = null
        private set
    var taskList: List<Task>? = null
        private set
    var updateDetails: List<TaskActionUpdateDetail>? = null
        private set
    /**
     * Named updateModels, while the request and this factory's parameter call the same type
     * updateTaskModels.
     */
    var updateModels: List<UpdateTaskModel>? = null
        private set

    companion object {

        fun newInstance(tasks: List<Task>): TaskDeleteUseCaseResponse {
            val response = TaskDeleteUseCaseResponse()
            response.taskList = tasks
            return response
        }

        fun newInstanceWithUpdateDetails(updateDetails: List<TaskActionUpdateDetail>): TaskDeleteUseCaseResponse {
            val response = TaskDeleteUseCaseResponse()
            response.updateDetails = updateDetails
            return response
        }

        fun newInstanceWithUpdateModels(updateTaskModels: List<UpdateTaskModel>): TaskDeleteUseCaseResponse {
            val response = TaskDeleteUseCaseResponse()
            response.updateModels = updateTaskModels
            return response
        }

        fun newInstance(task: Task): TaskDeleteUseCaseResponse {
            val response = TaskDeleteUseCaseResponse()
            response.task = task
            return response
        }
    }
}
