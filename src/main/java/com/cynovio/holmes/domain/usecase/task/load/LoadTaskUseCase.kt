/*
 * Loads one task by its mobile id and reports it to the use case callback. A single companion-held
 * task acts as a cache shared by every instance. On a cache hit the cached task is returned
 * directly. Otherwise the task data source is queried and LoadCallback checks the result, stores
 * it in the cache and sorts each form's fields. In both paths, empty form fields that are mapped
 * to a user extra field configuration are filled from the user extra field data source.
 */
package com.cynovio.holmes.domain.usecase.task.load

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.UserExtraFieldDataSource
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCaseResponse
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.UserExtraField
import com.cynovio.holmes.model.repo.refdata.FormFieldRefData
import com.cynovio.holmes.presentation.FieldComparator

import java.util.Collections

class LoadTaskUseCase(
    private val taskDataSource: TaskDataSource,
    private val userExtraFieldDataSource: UserExtraFieldDataSource
) : UseCase<UseCaseRequest<LoadTaskUseCaseRequest>, UseCaseResponse<LoadTaskUseCaseResponse>>() {

    private fun loadTask(mobileTaskId: Int) {
        // Only a cached task with the same mobile id counts as a hit; any other cached task is
        // ignored and the data source is queried.
        currentTask?.let { loaded ->
            if (loaded.mobileTaskId == mobileTaskId) {
                // Return the cached task if it's the one being loaded
                Logger.i(TAG, "Successfully loaded task from cache ${loaded.toLogString()}")
                loaded.forms?.let { forms -> populateUserExtraFields(forms) }
                LoadTaskUseCaseResponse(loaded).also { response ->
                    useCaseCallback?.onSuccess(UseCaseResponse(response))
                }
                return
            }
        }
        taskDataSource.findByTaskId(id = mobileTaskId, callback = LoadCallback())
    }

    private fun populateUserExtraFields(forms: Collection<Form>) {
        // An empty form collection skips the user extra field query entirely.
        if (forms.isEmpty()) return
        userExtraFieldDataSource.find(object : LoadDataCallback<List<UserExtraField>> {
            override fun onSuccess(data: List<UserExtraField>?) {
                // A null or empty result leaves every field unchanged.
                if (data.isNullOrEmpty()) return

                for (form in forms) {
                    val fields = form.fields
                        ?.filter { it.mappedUserExtraFieldConfigId != null }
                        ?.toMutableList()

                    // The filtered list holds the same field objects as the form, so setting
                    // values on them updates the form itself.
                    if (fields.isNullOrEmpty()) continue

                    for (field in fields) {
                        // Update the value from UserExtraField
                        if (field.value == null || field.value!!.isNullOrBlank()) {
                            // For example, a blank field mapped to configuration id 7 takes its
                            // value from the user extra field whose configuration id is 7. If none
                            // matches, the field's value is set to null but it is still marked
                            // dirty and as a UDF.
                            val udf = data.find { it.configuration?.id == field.mappedUserExtraFieldConfigId }

                            // Populate the ref data when the UDF maps to a list or number field with ref data
                            if ((field.type == FieldType.LIST.intValue && field.hasRefData) ||
                                (field.type == FieldType.NUMBER.intValue && field.hasRefData)) {
                                field.refDataValue = FormFieldRefData().apply {
                                    this.value = udf?.value
                                    this.valueId = udf?.refDataValueId
                                    // Apart from the hard-coded isSingleValue flag, the ref data
                                    // copies only the matched user extra field's value and value
                                    // id, both null when there is no match.
                                    isSingleValue = false
                                }
                            }

                            field.value = udf?.value
                            field.isDirty = true
                            field.isUDF = true
                        }
                    }
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error encountered while searching for UserExtraFields. $e")
            }
        })
    }

    override fun executeUseCase(requestValues: UseCaseRequest<LoadTaskUseCaseRequest>) {
        val calculator = DurationCalculator()
        val load = requestValues.requestValue.mobileTaskId
        // Null, zero and negative ids all fall through to the failure below; for example, an id of
        // 0 reports "Mobile task id is not supplied."
        if (load != null && load > 0) {
            loadTask(load)
            return
        }
        useCaseCallback?.onFailure(Exception("Failed to load or create task. Mobile task id is not supplied."))
        Logger.d("PerformanceLogger", "TAG.executeUseCase() Completed in: ${calculator.end().getFormattedTime()}")
    }

    inner class LoadCallback : LoadDataCallback<Task> {
        override fun onSuccess(task: Task?) {
            if (task == null) {
                useCaseCallback?.onFailure(Exception("Cannot find task"))
                return
            }
            if (task.forms.isNullOrEmpty()) {
                useCaseCallback?.onFailure(Exception("Cannot load task with no forms"))
                return
            }
            // The forms are copied into a new ArrayList before the task is cached.
            task.forms?.let { task.forms = ArrayList(it) }
            currentTask = task
            currentTask?.forms = task.forms
            // The extra fields are filled before sorting. The sort copies each field list but
            // keeps the same field objects, so values written by the fill still reach the sorted
            // lists.
            currentTask?.forms?.let { populateUserExtraFields(it) }
            task.forms?.forEach { form ->
                form.fields?.let { fields ->
                    form.fields = ArrayList(fields).apply {
                        Collections.sort(this, FieldComparator())
                    }
                }
            }
            // Attachments are replaced with a mutable copy, and stay null if they were null.
            currentTask?.attachments = currentTask?.attachments?.toMutableList()
            LoadTaskUseCaseResponse(task).also { response ->
                Logger.i(TAG, "Successfully loaded ${task.toLogString()}")
                useCaseCallback?.onSuccess(UseCaseResponse(response))
            }
        }

        override fun onFailure(e: Exception) {
            useCaseCallback?.onFailure(Exception("Error occurred while creating or loading task", e))
        }
    }

    companion object {
        val TAG = LoadTaskUseCase::class.java.simpleName + "Legacy"

        /**
         * Held in the companion object, so one cached task is shared by all instances and survives
         * between calls until it is cleared.
         */
        var currentTask: Task? = null

        /**
         * After this call, the next load of any id queries the task data source again.
         */
        fun clearCurrentTask() {
            currentTask = null
        }
    }
}
