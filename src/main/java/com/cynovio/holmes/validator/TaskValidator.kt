/*
 * Sorts tasks by whether their form fields are ready to submit and builds the texts shown to the
 * user about the outcome. validate checks each task's fields for the given screen and records
 * missing and invalid field labels by task number in a TaskValidationResult. Each task then goes
 * straight to the submit list or through handleTaskWithError, which picks a list from the task's
 * service type settings. Tasks enter those lists as list item models produced by the transformer's
 * callback. The two message builders read the filled result afterwards.
 */
package com.cynovio.holmes.validator

import android.content.Context
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.domain.usecase.task.TaskToTaskListItemViewModelTransformer
import com.cynovio.holmes.domain.usecase.task.toInfo
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.TaskValidationResult
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.service.ServiceTypeService
import java.text.MessageFormat
import java.util.ArrayList

class TaskValidator(
    private val context: Context,
    serviceTypeRepository: ServiceTypeDataSource
) {

    /**
     * Turns a task's info into list item models. Every result list receives these models except
     * the not-allowed list, which gets the raw Task.
     */
    private val transformer = TaskToTaskListItemViewModelTransformer(serviceTypeRepository)

    private var serviceTypeBacking: ServiceTypeService? = null
    /**
     * Created on first access and then reused for every service type lookup in
     * handleTaskWithError.
     */
    val serviceTypeService: ServiceTypeService
        get() {
            if (serviceTypeBacking == null) {
                serviceTypeBacking = ServiceTypeService()
            }
            return serviceTypeBacking as ServiceTypeService
        }

    /**
     * Overwritten with itemType on each validate call.
     */
    private var taskType = 0

    /**
     * Appends ", " after an item unless its first occurrence is the list's last position, so ["A",
     * "B"] gives "A, B". An empty list gives an empty string.
     */
    private fun convertStringArrayToStringNoQuotes(strList: List<String>): String {
        val sb = StringBuilder()

        for (s in strList) {
            sb.append(s)
            if (strList.indexOf(s) < strList.size - 1) {
                sb.append(", ")
            }
        }
        return sb.toString()
    }

    private fun getInvalidFormFields(task: Task, screenType: String)
            : List<String> = task.fieldsWithInvalidValue(screenType)

    /**
     * Returns the labels of fields the user still has to fill or correct on this screen. Results
     * from all forms are collected in order.
     */
    private fun getMissingMandatoryFormFields(
        task: Task, screenType: String
    ): List<String> {
        // A task without forms has nothing missing.
        val forms = task.forms ?: return emptyList()
        val missingMandatoryFormFields = ArrayList<String>()

        for (form: Form in ArrayList(forms)) {
            form.fields?.forEach { field ->
                val enabled = FieldType.isEditable(field.type) && !field.isDisabled(screenType)
                val missingRequiredField = field.isEmptyAndRequired(screenType)

                if (enabled && (missingRequiredField || field.hasError())) {
                    // Fields without a label are left out, and repeated labels are all kept.
                    field.label?.let { missingMandatoryFormFields.add(it) }
                }
            }
        }
        return missingMandatoryFormFields
    }

    /**
     * Requires task.serviceTypeId to be non-null, because the !! below throws otherwise. Expects
     * validate to have stored this task's lists in result first, since the first branch reads
     * them.
     */
    private fun handleTaskWithError(
        result: TaskValidationResult, task: Task, formFieldsWithWrongValueFormat: Boolean
    ) = with(result) {

        // If no service type is found, both checks below compare null with a Boolean and are
        // false, so the task falls through to the last branch.
        val serviceType: ServiceType? = serviceTypeService.getServiceTypeById(task.serviceTypeId!!)

        // Only missing fields (no invalid values): submission may go ahead after user confirmation
        if (serviceType?.submissionMandatoryCheckEnabled == false &&
                serviceType.isAllowSubmissionWithMissingFieldsEnabled &&
                formFieldsWithErrors[task.taskNumber] != null &&
                formFieldsWithErrors[task.taskNumber]!!.isEmpty()) {

            transformer.convertTasksToTaskListItems(listOf(task.toInfo()), object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
                override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                    val toDoTask = response!!.responseValue.firstOrNull()
                    if (toDoTask != null) {
                        addToTasksToBeSubmittedWithMissingFieldsConfirmation(toDoTask)
                    }
                }

                override fun onFailure(error: Exception) {
                }
            })
        } else if (serviceType?.submissionMandatoryCheckEnabled == true
                   && !formFieldsWithWrongValueFormat) {

            transformer.convertTasksToTaskListItems(listOf(task.toInfo()), object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
                override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                    val toDoTask = response!!.responseValue.firstOrNull()
                    if (toDoTask != null) {
                        addToTasksToBeSubmittedImmediately(toDoTask)
                    }
                }

                override fun onFailure(error: Exception) {
                }
            })
        } else {
            // Any invalid value sends the raw task to the not-allowed list. Otherwise the task
            // goes to the error list, for example a task with only missing fields whose service
            // type allows neither route above.
            transformer.convertTasksToTaskListItems(listOf(task.toInfo()), object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
                override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                    val toDoTask = response?.responseValue?.firstOrNull()
                    if (formFieldsWithWrongValueFormat) {
                        addToTasksNotAllowedToBeSubmitted(task)
                    } else if (toDoTask != null) {
                        addToTasksWithError(toDoTask)
                    }
                }

                override fun onFailure(error: Exception) {
                }
            })
        }
    }

    /**
     * Builds one block per task that has errors. Each block is the quoted task number, then the
     * invalid-value text, then the missing-fields text. When both texts are present, a newline
     * separates them.
     */
    fun buildErrorNotificationMessage(taskValidationResult: TaskValidationResult): String {
        val errors = ArrayList<String>()

        val missingData = taskValidationResult.missingFormFields
        val invalidData = taskValidationResult.formFieldsWithErrors
        val allErrors = ArrayList<String>()
        // A task with both missing and invalid fields appears twice here; duplicates are dropped
        // below so its block is added to the message once.
        allErrors.addAll(missingData.keys)
        allErrors.addAll(invalidData.keys)

        val allErrorsIterator = allErrors.distinct();
        for (it in allErrorsIterator) {
            val tId = it
            val missingErrors = missingData[tId]
            // Tasks already waiting for missing-fields confirmation get no missing-fields text
            // here, only their invalid-value text if they have one.
            val haveMissingErrors = taskValidationResult.tasksForMissingFieldsConfirmationTaskNumbers.contains(tId)
            val missingErrorsMsg =
                if (!haveMissingErrors && !missingErrors.isNullOrEmpty()) {
                    MessageFormat.format(
                        context.resources.getString(R.string.application_missing_reqd_fields_no_name),
                        convertStringArrayToStringNoQuotes(missingErrors)
                    )
                } else {
                    ""
                }
            val invalidErrors = invalidData[tId]
            val haveInvalidErrors = !invalidErrors.isNullOrEmpty()
            val invalidErrorsMsg =
                if (haveInvalidErrors) {
                    MessageFormat.format(
                        context.resources.getString(R.string.task_invalid_field_value),
                        convertStringArrayToStringNoQuotes(invalidErrors!!)
                    )
                } else {
                    ""
                }

            if (missingErrorsMsg.isNotEmpty() || invalidErrorsMsg.isNotEmpty()) {
                val newLine =
                    if (missingErrorsMsg.isNotEmpty() && invalidErrorsMsg.isNotEmpty()) "\n"
                    else ""
                // Example: task T1 with invalid ["Date"] and missing ["Name"] gives "\"T1\"\n" +
                // invalid text + "\n" + missing text.
                errors.add("\"$tId\"" + "\n" + invalidErrorsMsg + newLine + missingErrorsMsg)
            }
        }

        // Blocks are separated by a blank line. If no task yields any text, the result is an empty
        // string.
        return errors.joinToString(separator = "\n\n")
    }

    /**
     * Lists the tasks that may be submitted once the user confirms, with their missing field
     * labels.
     */
    fun buildMissingFieldsConfirmationMessage(taskValidationResult: TaskValidationResult): String {
        val errors = ArrayList<String>()
        val missingData = taskValidationResult.missingFormFields

        val confirmationSubmissionMsg =
            context.resources.getString(R.string.application_confirm_submission)
        // The result always starts with this text, even when no task below qualifies.
        errors.add(confirmationSubmissionMsg)

        for (tId in missingData.keys) {
            val missingErrors = missingData[tId]
            val haveInvalidValuesError = taskValidationResult.formFieldsWithErrors[tId] != null
            val invalidValues = taskValidationResult.formFieldsWithErrors[tId]

            // A task qualifies only if its invalid-value list is present and empty and its missing
            // list is not. This is the same test the confirmation branch of handleTaskWithError
            // uses.
            if (haveInvalidValuesError && invalidValues!!.isEmpty()
                    && !missingErrors.isNullOrEmpty()) {

                errors.add("\"" + tId + "\"" + "\n"
                        + MessageFormat.format(
                    context.resources.getString(R.string.application_missing_reqd_fields_no_name),
                    convertStringArrayToStringNoQuotes(missingErrors))
                )
            }
        }

        return errors.joinToString(separator = "\n\n")
    }

    /**
     * Returns a new result for each call. The transform callbacks fill its lists, so those lists
     * are complete only after every callback has run.
     */
    fun validate(
        itemType: Int, taskScreen: String, tasks: List<Task>
    ) = TaskValidationResult().apply {
        this@TaskValidator.taskType = itemType

        for (task in tasks) {
            val missingFormFields = getMissingMandatoryFormFields(task, taskScreen)
            val invalidFormFields = getInvalidFormFields(task, taskScreen)

            // A task with nothing missing and nothing invalid is queued for immediate submission
            // without consulting its service type.
            if (missingFormFields.isEmpty() && invalidFormFields.isEmpty()) {
                transformer.convertTasksToTaskListItems(listOf(task.toInfo()), object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
                    override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                        val toDoTask = response!!.responseValue.firstOrNull()
                        if (toDoTask != null) {
                            addToTasksToBeSubmittedImmediately(toDoTask)
                        }
                    }

                    override fun onFailure(error: Exception) {
                    }
                })
            } else {
                val tId = task.taskNumber
                // Both lists are stored even when one of them is empty. An empty invalid list is
                // what later marks a task as eligible for missing-fields confirmation.
                this.missingFormFields.put(tId, missingFormFields)
                formFieldsWithErrors.put(tId, invalidFormFields)

                // The flag is true whenever at least one field holds an invalid value.
                handleTaskWithError(this, task, invalidFormFields.isNotEmpty())
            }
        }
    }
}
