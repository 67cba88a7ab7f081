/*
 * Applies form values to a task, validates it and saves it, reporting through useCaseCallback.
 * executeUseCase needs all three request values: it copies a due-date form field into the task,
 * stores the validation result in isValid, and returns archived tasks without writing them. update
 * may first restore mobileTaskId from the stored TaskInfo. It then refreshes the attachment flag,
 * modification date and display text before a final write, and that write's outcome decides
 * onSuccess or onFailure. An SQLException thrown by update becomes onFailure.
 */
package com.cynovio.holmes.domain.usecase.form

import android.content.Context
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.FormDataSource
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.domain.usecase.task.DisplayTextBuilder
import com.cynovio.holmes.model.FormFieldIndicator
import com.cynovio.holmes.model.TaskInfo
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.validator.TaskValidator
import java.sql.SQLException
import java.util.Date

class TaskUpdateUseCase(private val taskDataSource: TaskDataSource, private val serviceTypeDataSource: ServiceTypeDataSource, private val formDataSource: FormDataSource, private val context: Context) : UseCase<UseCaseRequest<TaskUpdateUseCase.Request>, UseCaseResponse<Task>>() {
    companion object {
        private val TAG = TaskUpdateUseCase::class.java.simpleName
    }

    /**
     * All three fields are nullable. executeUseCase reports a "Missing request parameters" failure
     * if any one is null.
     */
    class Request {
        var task: Task? = null
        var taskScreen: String? = null
        var taskType: Int? = null
    }

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val task = requestValues.requestValue.task
        val taskScreen = requestValues.requestValue.taskScreen
        val taskType = requestValues.requestValue.taskType
        if (task != null && taskScreen != null && taskType != null) {
            // isSaved is set here for archived tasks too, even though they are returned without
            // being written.
            task.isSaved = true
            val forms = task.forms
            if (forms != null) {
                // The due date field of the forms sets the task's due date
                for (form in ArrayList(forms)) {
                    // A form whose fields list is null throws here. If several fields carry the
                    // DueDate indicator, the last one with a non-empty value wins.
                    for (formField in form.fields!!) {
                        val indicator = formField.indicator
                        // A null or empty value leaves the task's existing dueDate unchanged.
                        if (indicator != 0 && FormFieldIndicator.DueDate.value == indicator && (formField.value != null && formField.value!!.length > 0)) {
                            task.dueDate = DateTimeUtil.toWebUiDateFormat(formField.value!!)
                        }
                    }
                }
            }
            // The validator decides isValid, and the result is kept even when the save is skipped
            // below.
            task.isValid = isTaskValid(taskScreen, taskType, task)
            if (task.isArchive) {
                Logger.d(TAG, "No need to save task. Task is already archived.")
                // The task returned here carries the in-memory changes made above (isSaved,
                // dueDate, isValid), but none of them are persisted.
                useCaseCallback?.onSuccess(UseCaseResponse(task))
                return
            }
            val stopWatch = DurationCalculator()
            try {
                update(task)
            } catch (e: SQLException) {
                useCaseCallback?.onFailure(e)
            }
            // The duration is logged even after an SQLException, because the catch reports the
            // failure and does not rethrow.
            Logger.d("PerformanceLogger", TAG + ".executeUseCase() Completed in: " + stopWatch.end().getFormattedTime())
        } else {
            useCaseCallback?.onFailure(Exception("Missing request parameters for : " + TAG))
        }
    }

    @Throws(SQLException::class)
    private fun update(task: Task) {

        // A mobileTaskId of 0 is restored from the TaskInfo stored under the task's web id, and the
        // task is written an extra time. task.id must be non-null here or this throws.
        if (task.mobileTaskId == 0) {
            // If no TaskInfo is found, data is null and mobileTaskId stays 0. No error is reported
            // and the rest of update continues.
            taskDataSource.findTaskInfoByWebTaskId(task.id!!, object : LoadDataCallback<TaskInfo> {
                override fun onSuccess(data: TaskInfo?) {
                    if (data != null) {
                        task.mobileTaskId = data.mobileTaskId

                        // The outcome of this extra write is only logged and never reaches
                        // useCaseCallback.
                        taskDataSource.updateNoRecurse(task, object : LoadDataCallback<Task> {
                            override fun onSuccess(data: Task?) {
                                    Logger.d(TAG, "Task Successfully updated.")
                            }

                            override fun onFailure(e: Exception) {
                                    Logger.e(TAG, "Error encountered while updating task", e)
                            }
                        })
                    }
                }

                override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Error encountered while finding task", e)
                }
            })
        }

        // An empty attachment list counts the same as null: both give false.
        task.hasAttachment = !task.attachments.isNullOrEmpty()
        task.mobileLastModifiedDate = DateTimeUtil.toMobileDateFormat(Date())

        // With a null serviceTypeId, displayText is left as it was.
        task.serviceTypeId?.let {
            serviceTypeDataSource.findById(it, object : LoadDataCallback<ServiceType> {
                override fun onSuccess(data: ServiceType?) {
                    if (data != null) {
                        task.displayText = DisplayTextBuilder(task, data).build().toString()
                    } else {
                        // A missing service type is only logged, and the task is still saved with
                        // its previous displayText.
                        Logger.e(TAG, "Display text for task " + task.toLogString() + " not generated. Service type with id " + it + " not found.")
                    }
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Display text for task " + task.toLogString() + " not generated.", e)
                }
            })
        }

        // Write errors are logged and reported to the caller as a failure. Success is reported
        // only when this update succeeds.
        task.isSaved = true
        taskDataSource.updateNoRecurse(task, object : LoadDataCallback<Task> {
            override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error encountered while updating task", e)
                    useCaseCallback?.onFailure(e)

            }

            override fun onSuccess(data: Task?) {
                    Logger.d(TAG, "Task Successfully updated.")
                    useCaseCallback?.onSuccess(UseCaseResponse(task))
            }
        })

    }

    /**
     * A new validator is built on each call. It uses the service type source from InjectionCore,
     * not the serviceTypeDataSource passed to this class.
     */
    private fun isTaskValid(taskScreen: String, taskType: Int, task: Task): Boolean {
        val taskValidator = TaskValidator(context, InjectionCore.provideServiceTypeDataSource())
        val tasks = arrayListOf<Task>()
        // validate takes a list, so the single task is wrapped in a one-element list.
        tasks.add(task)
        val validationResult = taskValidator.validate(taskType, taskScreen, tasks)
        // Both checks must be clear: no errors but a pending missing-fields confirmation gives
        // !false && !true, which is false.
        return !validationResult.hasTasksWithErrors() && !validationResult.hasTasksForMissingFieldsConfirmation()
    }
}
