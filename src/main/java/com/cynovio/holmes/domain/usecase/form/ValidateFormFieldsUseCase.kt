/*
 * Validates either a single task or the tasks behind a list of task-list items against the task
 * screen whose id is stored in the session values. executeUseCase checks its inputs, loads that
 * screen and hands it to validateTask or validateTasks. Both run the validator, mark flagged tasks
 * invalid and save them through the task repository, then report the validation result through
 * useCaseCallback. Input problems, a missing screen, a null screen url and repository load
 * failures are all reported through onFailure.
 */
package com.cynovio.holmes.domain.usecase.form

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.model.TaskValidationResult
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.validator.TaskValidator

class ValidateFormFieldsUseCase(private val taskValidator: TaskValidator,
                                private val taskScreenRepository: TaskScreenDataSource,
                                private val sessionValuesDataSource: SessionValuesDataSource,
                                private val taskRepository: TaskDataSource) :
        UseCase<UseCaseRequest<ValidateFormFieldsUseCase.Request>, UseCaseResponse<TaskValidationResult>>() {

    /**
     * The constructor is private and the setters are private, so each instance comes from one
     * factory and carries exactly one of task or taskListViewModels. The other field stays null.
     */
    class Request private constructor() {
        var task: Task? = null
            private set
        var taskListViewModels: List<TaskListItemViewModel>? = null
            private set

        companion object {

            fun newInstance(task: Task): Request {

                val requestValues = Request()
                requestValues.task = task
                return requestValues
            }

            /**
             * An empty list is accepted here but rejected later by executeUseCase with a failure.
             */
            fun newInstanceWithTaskListViewModels(taskListViewModels: List<TaskListItemViewModel>): Request {

                val requestValues = Request()
                requestValues.taskListViewModels = taskListViewModels
                return requestValues
            }
        }
    }

    /**
     * Marks the tasks that need confirmation of missing fields and the tasks
     * that are not allowed to be submitted as invalid.
     *
     * @param taskValidationResult Results from validation
     */
    private fun handleNotAllowedTaskAndTaskWithConfirmation(taskValidationResult: TaskValidationResult) {
        // The list is sized to the number of confirmation tasks. Only their mobileTaskIds are
        // kept, because the tasks are reloaded from the repository before being flagged.
        val taskListIdForConfirmation = ArrayList<Int>(taskValidationResult.tasksForMissingFieldsConfirmation.size)

        taskListIdForConfirmation.addAll(taskValidationResult.tasksForMissingFieldsConfirmation.map {
            it.mobileTaskId
        })

        // This counter is increased only inside the callback. The warning below is logged when the
        // counter is positive at the moment findByTaskId returns.
        var taskForConfirmationCount = 0
        val cb = object : LoadDataCallback<List<Task>> {
            override fun onSuccess(data: List<Task>?) {
                // A null result adds zero to the count and flags no task.
                taskForConfirmationCount += data?.size ?: 0

                data?.forEach {
                    setInvalidFlag(it)
                }
            }

            // A load failure is only logged. It does not reach useCaseCallback, so the use case
            // can still report success.
            override fun onFailure(exception: Exception) {
                Logger.e(TAG, "Task not set to invalid. Error while querying for Task.", exception)
            }
        }

        taskRepository.findByTaskId(taskListIdForConfirmation, cb)

        if (taskForConfirmationCount > 0) {
            Logger.w(TAG, "There are $taskForConfirmationCount task(s) with missing mandatory fields for confirmation ")
        }

        var taskNotAllowedCount = 0

        // These tasks are flagged as the validator returned them, without being reloaded.
        for (task in taskValidationResult.tasksNotAllowedToBeSubmitted) {
            setInvalidFlag(task)
            taskNotAllowedCount++
        }

        if (taskNotAllowedCount > 0) {
            Logger.w(TAG, "There are $taskNotAllowedCount task(s) with missing mandatory fields that are not allowed for submission.")
        }
    }

    private fun setInvalidFlag(task: Task) {

        // The flag is set on the in-memory object before the save is requested, so the caller's
        // Task instance shows it whatever the save outcome.
        task.isValid = false

        // The save outcome is only logged and is never passed to useCaseCallback.
        val cb = object : LoadDataCallback<Task> {
            override fun onSuccess(data: Task?) {
                Logger.d(TAG, "Task " + task.toLogString() + " set to invalid.")
            }

            override fun onFailure(exception: Exception) {
                Logger.e(TAG, "Task " + task.toLogString() + " not set to invalid. Unable to save task", exception)
            }
        }

        taskRepository.updateNoRecurse(task, cb)
    }

    private fun validateTask(task: Task, taskScreen: TaskScreen) {

        // The screen's task type serves as the validation mode here, while validateTasks derives
        // the mode from isAllowedToCreateTask; a null url is reported through onFailure.
        val url = taskScreen.url
        if (url == null) {
            useCaseCallback?.onFailure(IllegalArgumentException("taskScreen.url is null"))
            return
        }
        // The single task is wrapped in a one-element list so that it goes through the same
        // validator call as a batch.
        val valid = taskValidator.validate(taskScreen.taskType, url, listOf(task))

        // Invalid flags are requested before onSuccess is called.
        handleNotAllowedTaskAndTaskWithConfirmation(valid)

        useCaseCallback?.onSuccess(UseCaseResponse(valid))
    }

    private fun validateTasks(taskListViewModels: List<TaskListItemViewModel>, taskScreen: TaskScreen) {

        // For example, items with mobileTaskIds 4, 7 and 9 produce the query [4, 7, 9]. The
        // validator sees only the tasks the repository returns for those ids.
        val taskListIdsForInvalidStatus = ArrayList<Int>(taskListViewModels.size)

        taskListIdsForInvalidStatus.addAll(taskListViewModels.map { it.mobileTaskId })

        val taskLoadDataCallback = object : LoadDataCallback<List<Task>> {
            override fun onSuccess(data: List<Task>?) {
                // Validation mode: 2 when the screen allows creating tasks, 1 otherwise
                val mode = if (taskScreen.isAllowedToCreateTask) 2 else 1

                val url = taskScreen.url
                if (url != null) {
                    // A null load result is validated as an empty list.
                    val taskValidationResult = taskValidator.validate(mode, url, data ?: emptyList())

                    handleNotAllowedTaskAndTaskWithConfirmation(taskValidationResult)

                    useCaseCallback?.onSuccess(UseCaseResponse(taskValidationResult))
                    return
                }

                useCaseCallback?.onFailure(IllegalArgumentException("taskScreen.url is null"))
            }

            override fun onFailure(exception: Exception) {
                useCaseCallback?.onFailure(exception)
            }
        }

        taskRepository.findByTaskId(taskListIdsForInvalidStatus, taskLoadDataCallback)
    }

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {

        // The screen id comes from session state, not from the request, so the same request can
        // validate differently as the session changes.
        val taskScreenId = sessionValuesDataSource.taskScreenId

        if (taskScreenId.isNullOrBlank()) {
            useCaseCallback?.onFailure(Exception("Unable to validate form fields. Missing task screen"))
            return
        }

        val request = requestValues.requestValue

        // Because each Request holds only one of its two fields, this check fails exactly when the
        // list variant was given a null or empty list.
        if (request.task == null &&
                (request.taskListViewModels == null || request.taskListViewModels!!.isEmpty())) {
            useCaseCallback?.onFailure(Exception("Unable to validate form fields. Missing task ot task list."))
            return
        }

        // Only one of the two branches below runs for a given Request, so useCaseCallback gets a
        // single outcome from this path.
        val taskScreenLoadDataCallback = object : LoadDataCallback<TaskScreen> {
            override fun onSuccess(screen: TaskScreen?) {

                // A successful lookup that finds no screen is treated as a failure that names the
                // missing id.
                if (screen == null) {
                    useCaseCallback?.onFailure(Exception("Unable to validate form fields. Taskscreen with id $taskScreenId not found."))
                    return
                }

                if (request.task != null) {
                    validateTask(request.task!!, screen)
                }

                if (request.taskListViewModels != null && request.taskListViewModels!!.isNotEmpty()) {
                    validateTasks(request.taskListViewModels!!, screen)
                }
            }

            override fun onFailure(exception: Exception) {
                useCaseCallback?.onFailure(exception)
            }
        }

        taskScreenRepository.findById(taskScreenId, taskScreenLoadDataCallback)
    }

    companion object {
        /**
         * Tag used by every log call in this use case.
         */
        private val TAG = ValidateFormFieldsUseCase::class.java.simpleName
    }
}
