/*
 * Rebuilds every task's display text from the field mask of its service type and saves the tasks
 * whose text or attachment flag changed. The mask is two parallel JSON arrays on the service type,
 * field ids and separators. Each field value comes from the task's dispatch address or from a
 * field found in the task's forms, and the values are joined by DisplayTextBuilder. All lookups
 * are asynchronous. A counter shared by the per-task closures reports the list of changed tasks
 * once every task has finished.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.data.source.FieldDataSource
import com.cynovio.holmes.data.source.FormDataSource
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task


/**
 * Use case for updating all task displayText fields according to their corresponding service
 * type displayText Mask.
 */
class UpdateTaskDisplayTextUseCase(
    private val taskDataSource: TaskDataSource,
    private val serviceTypeDataSource: ServiceTypeDataSource,
    private val formDataSource: FormDataSource,
    private val formFieldDataSource: FieldDataSource
) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<Task>>>() {

    companion object {
        private val TAG: String = UpdateTaskDisplayTextUseCase::class.java.simpleName
        private var STRING_SEPARATOR_SPACE: String = " "
        private var STRING_SEPARATOR_NEWLINE: String = "\n"
    }

    /**
     * The result goes through useCaseCallback and not a return value, after the last per-task
     * callback has run.
     */
    override fun executeUseCase() {
        taskDataSource.findAll(object : LoadDataCallback<List<Task>> {
            override fun onSuccess(tasks: List<Task>?) {
                // An empty or missing task list reports an empty result straight away.
                if (tasks.isNullOrEmpty()) {
                    useCaseCallback?.onSuccess(UseCaseResponse(emptyList<Task>()))
                    return
                }

                // Only tasks whose text or attachment flag differs from the stored values are
                // collected here and written back.
                val updatedTasks = ArrayList<Task>()
                // number of tasks whose display text has been handled; the result is reported once all are done
                var taskProcessed = 0
                for (task in tasks) {
                    // The attachment flag is worked out from the loaded attachments before the
                    // text is built, so it is compared against the stored hasAttachment value.
                    val hasAttachment = !task.attachments.isNullOrEmpty()
                    // The callback runs once per task, after all of its mask fields are resolved.
                    updateDisplayText(task) { text: String? ->
                        val textHasChanged: Boolean = text != task.displayText
                        val hasAttachmentHasChanged: Boolean = hasAttachment != task.hasAttachment
                        if (textHasChanged || hasAttachmentHasChanged) {
                            // Only changed tasks get these fields set before the write.
                            task.isSaved = true
                            task.hasAttachment = hasAttachment
                            task.displayText = text
                            updatedTasks.add(task)
                            // Every write outcome counts toward the total. Whichever task finishes
                            // last decides whether success or failure is reported, and a failure
                            // passes on only that one exception.
                            taskDataSource.updateNoRecurse(task, object : LoadDataCallback<Task> {
                                override fun onSuccess(task: Task?) {
                                    ++taskProcessed
                                    if (taskProcessed == tasks.size) useCaseCallback?.onSuccess(
                                        UseCaseResponse(
                                            updatedTasks.toList()
                                        )
                                    )
                                }

                                override fun onFailure(e: Exception) {
                                    ++taskProcessed
                                    if (taskProcessed == tasks.size) useCaseCallback?.onFailure(
                                        e
                                    )
                                }
                            })
                        } else {
                            // Unchanged tasks count as processed without any write.
                            if (++taskProcessed == tasks.size) useCaseCallback?.onSuccess(
                                UseCaseResponse(
                                    updatedTasks.toList()
                                )
                            )
                        }
                    }
                }
            }

            // A failure to load the tasks is passed straight on, and no task is touched.
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

        })
    }

    /**
     * A task without a service type resolves to null text at once.
     */
    private fun updateDisplayText(task: Task, callBack: (String?) -> Unit) {
        if (task.serviceTypeId.isNullOrEmpty()) {
            callBack(null)
            return
        }
        buildTaskInfoSummaryFromServiceTypeSettings(task, callBack)
    }

    /**
     * Every failure or missing step here resolves to null text and not to an error, so the caller
     * treats it as the new display text.
     */
    private fun buildTaskInfoSummaryFromServiceTypeSettings(task: Task, callBack: (String?) -> Unit) {
        // The id is non-null here because updateDisplayText returns early when it is null or
        // empty.
        serviceTypeDataSource.findById(task.serviceTypeId!!, object : LoadDataCallback<ServiceType> {
            override fun onSuccess(serviceType: ServiceType?) {
                if (serviceType == null || serviceType.taskDisplayReferenceFieldIdsString.isNullOrEmpty()) {
                    callBack(null)
                    return
                }

                //find all forms belonging to task
                formDataSource.findByMobileTaskId(task.mobileTaskId, object : LoadDataCallback<List<Form>> {
                    override fun onSuccess(forms: List<Form>?) {
                        // Only a null list stops here. An empty list still goes on, and its field
                        // lookups run against no form ids.
                        if (forms == null) {
                            callBack(null)
                            return
                        }
                        buildTaskInfo(task, forms, serviceType, callBack)
                    }

                    override fun onFailure(e: Exception) {
                        callBack(null)
                    }
                })
            }

            override fun onFailure(e: Exception) {
                callBack(null)
            }
        })
    }

    private fun buildTaskInfo(task: Task, forms: List<Form>, serviceType: ServiceType, callBack: (String?) -> Unit) {
        val performanceLogger: DurationCalculator = DurationCalculator().start()
        // Both arrays come from JSON strings on the service type. The separator at index i belongs
        // to the field id at index i.
        val fieldIds: Array<String>? = GsonUtil.fromJson(
            serviceType.taskDisplayReferenceFieldIdsString,
            Array<String>::class.java
        )
        val separators: Array<String>? = GsonUtil.fromJson(
            serviceType.taskDisplayReferenceSeparatorsString,
            Array<String>::class.java
        )
        // Form mobile ids, as strings, limit each field lookup to this task's forms.
        val matchedFormIds: MutableList<String> = ArrayList(forms.size)

        for (f in forms) {
            matchedFormIds.add(f.getFormMobileId().toString())
        }
        val displayTextBuilder = DisplayTextBuilder()
        if (fieldIds == null) return
        // The text is reported once, after every field of the mask has been resolved.
        var pendingFields = fieldIds.size
        var lookupFailed = false
        // Each resolved field decrements the count, and the call that brings it to zero reports
        // the text. For example, with three field ids the third completion fires the callback. A
        // single failed lookup makes the whole result null.
        fun onFieldResolved() {
            if (--pendingFields == 0) callBack(if (lookupFailed) null else displayTextBuilder.toString())
        }
        for (ip in fieldIds.indices) {
            val fieldId: String = fieldIds.get(ip)
            // Separators are read by the same index as field ids; a field with no separator of its
            // own is joined with a space.
            val separator: String = separators?.getOrNull(ip) ?: " "
            var value: String?

            if (ServiceType.DISPATCH_ADDRESS_FIELD_ID == fieldId) {
                //obtain dispatch_address info
                value = task.dispatchAddress.toString()
                // The dispatch address is available without a lookup, so it is appended in loop
                // order.
                displayTextBuilder.append(separator, value)
                // The dispatch address is appended and counted like any other field.
                onFieldResolved()
            } else {
                // The lookup searches all of the task's forms for a field with this id.
                formFieldDataSource.findFieldFromForms(matchedFormIds, fieldId, object : LoadDataCallback<FormField> {
                    override fun onSuccess(field: FormField?) {
                        // A field missing from every form adds nothing to the text.
                        if (field == null) {
                            onFieldResolved()
                            return
                        }
                        value = getFormFieldValue(field)
                        // Values are appended as lookups finish, so lookups that finish in a
                        // different order can give a reordered text.
                        displayTextBuilder.append(separator, value)
                        onFieldResolved()
                    }

                    override fun onFailure(e: Exception) {
                        lookupFailed = true
                        onFieldResolved()
                    }
                })
            }
        }
        // This log runs as soon as the loop has issued its lookups, which may still be in
        // progress.
        Logger.d(
            "PerformanceLogger",
            "$TAG.buildTaskInfoSummaryFromServiceTypeSettings() completed in: ${
                performanceLogger.end().getFormattedTime()
            }"
        )
    }

    /**
     * Joins field values into one text and treats newline, space and any other separator
     * differently.
     */
    inner class DisplayTextBuilder {
        private val builder: StringBuilder

        init {
            builder = StringBuilder()
        }

        /**
         * The first non-empty value is written without its separator. After that, a newline or a
         * space is put in as is, and any other separator is padded with spaces. For example,
         * appending "A", then ("\n", "B"), then (" ", "C"), then ("-", "D") gives "A\nB C - D".
         */
        fun append(separator: String, value: String?): UpdateTaskDisplayTextUseCase.DisplayTextBuilder {
            // Null or empty values are skipped whole, so their separators never show up in the
            // text.
            if (value == null || value.isEmpty()) return this
            if (builder.toString().length == 0) {
                builder.append(value)
            } else if (separator == UpdateTaskDisplayTextUseCase.Companion.STRING_SEPARATOR_NEWLINE) {
                builder.append(UpdateTaskDisplayTextUseCase.Companion.STRING_SEPARATOR_NEWLINE).append(value)
            } else if (separator == UpdateTaskDisplayTextUseCase.Companion.STRING_SEPARATOR_SPACE) {
                builder.append(separator).append(value)
            } else {
                builder.append(UpdateTaskDisplayTextUseCase.Companion.STRING_SEPARATOR_SPACE)
                    .append(separator).append(UpdateTaskDisplayTextUseCase.Companion.STRING_SEPARATOR_SPACE)
                    .append(value)
            }
            return this
        }

        override fun toString(): String {
            return builder.toString()
        }
    }

    /**
     * Address fields hold a JSON address that is parsed and formatted through
     * AddressEntity.toString(). A value that parses to null gives null, and other field types give
     * their raw value.
     */
    private fun getFormFieldValue(field: FormField): String? {
        if (FieldType.ADDRESS.intValue == field.type) {
            val address: AddressEntity? = GsonUtil.fromJson(
                field.value,
                AddressEntity::class.java
            )
            return address?.toString()
        } else {
            return field.value
        }
    }
}
