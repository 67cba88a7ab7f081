/*
 * Saves the changed fields of a form section. It loads every field of the form that the first
 * changed field belongs to and swaps in the changed instances. It then blanks reference-data
 * values that no longer match or whose parent lost its selection, and passes the fields still
 * dirty to the field data source. A task is pushed onto TaskQueue under a random correlation id
 * before saving and popped in the success callback, the failure callback and the catch block. The
 * section's task id is also stored as the session's last dirty task.
 */
package com.cynovio.holmes.domain.usecase.form

import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.FieldDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.domain.model.FormFieldDomain
import com.cynovio.holmes.domain.usecase.TaskQueue
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.presentation.taskdetail.model.FormSectionModel

import java.util.UUID


class SaveFormFieldsUseCase(private val taskDetailSessionDataSource: TaskDetailSessionDataSource,
                            private val fieldDataSource: FieldDataSource) :
    UseCase<UseCaseRequest<SaveFormFieldsUseCase.Request>, UseCaseResponse<FormSectionModel>>() {

    companion object {
        private val TAG = SaveFormFieldsUseCase::class.java.simpleName
    }

    class Request(val formSectionModel: FormSectionModel)

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val formSectionModel = requestValues.requestValue.formSectionModel
        /**
         * If formFields is null the result is null, which the check below treats the same as no
         * changes.
         */
        val modifiedFields = formSectionModel.formFields?.filter { it.isDirty }

        if (modifiedFields.isNullOrEmpty()) {
            Logger.d(TAG, "Nothing to save. Form is empty or unchanged.")
            // An unchanged form reports success with a null response rather than failure, so
            // callers must accept a null result.
            useCaseCallback?.onSuccess(null)
            return
        }

        Logger.d(TAG, "Start saving for fields.")

        val timer = DurationCalculator().start()
        val correlationId = UUID.randomUUID().toString()

        /**
         * The push sits before the try so that every exit path below can pop the same correlation
         * id.
         */
        TaskQueue.pushTask(correlationId, formSectionModel.mobileTaskId)
        taskDetailSessionDataSource.lastDirtyTaskId = formSectionModel.mobileTaskId

        try {
            // Only the first modified field's form is read, so all modified fields are expected to
            // share one form. If that field has no form, the list is empty and an empty list
            // reaches saveFields.
            val fieldsToSave = getAllFormFields(modifiedFields)

            // Prefer the changed instance of a field over the one held by the form.
            val updatedFields = fieldsToSave.map { field ->
                modifiedFields.firstOrNull { it.mobileFieldId == field.mobileFieldId }
                    ?: field
            }.toMutableList()

            // Calculation fields
            if (modifiedFields.any {
                        it.type == FieldType.NUMBER.intValue ||
                                it.type == FieldType.CALCULATION.intValue
                    }) {
                updateCalculationFields(updatedFields)
            }

            // Reference data fields
            updateRefDataFields(updatedFields)

            // Filtering comes after reference-data clearing because that step both sets and resets
            // isDirty. For example, a changed field with a blank value and no selected reference
            // value ends up not dirty and is left out.
            val fieldsToUpdate = updatedFields.filter { it.isDirty }

            fieldDataSource.saveFields(fieldsToUpdate, object : LoadDataCallback<List<FormField>> {
                override fun onSuccess(t: List<FormField>?) {
                    // Only the fields handed back by the data source are marked clean. A null
                    // result leaves every flag as it was.
                    t?.forEach {
                        it.isDirty = false
                    }

                    TaskQueue.popTask(correlationId)
                    Logger.d("PerformanceLogger", "$TAG.executeUseCase: ${timer.end().getFormattedTime()}")

                    useCaseCallback?.onSuccess(UseCaseResponse(formSectionModel))
                }

                override fun onFailure(e: Exception) {
                    TaskQueue.popTask(correlationId)
                    useCaseCallback?.onFailure(e)
                }
            })
        }
        catch (e: Exception) {
            // Catches exceptions thrown while preparing the fields or by the saveFields call
            // itself, and releases the queued task before reporting.
            TaskQueue.popTask(correlationId)
            useCaseCallback?.onFailure(e)
        }
    }

    /**
     * Returns all fields of the form that the given fields belong to, or an empty list if there is none.
     */
    private fun getAllFormFields(formFields: List<FormField>): List<FormField> {
        val dependencyField = formFields.firstOrNull()
        val parent = dependencyField?.form
        val parentFields = parent?.fields

        return parentFields?.toList() ?: emptyList()
    }

    /**
     * Collects the calculation fields and sorts them by descending weight.
     */
    private fun updateCalculationFields(formFields: List<FormField>) {
        val calcFields = mutableListOf<FormFieldDomain>()
        addCalcFields(formFields, calcFields)
        sortCalcFields(calcFields)
    }

    /**
     * Resets dependent fields if the parent information was changed.
     */
    private fun updateRefDataFields(formFields: List<FormField>) {
        clearInvalidRefDataFields(formFields)
        clearUnlinkedChildFields(formFields)
    }

    /**
     * There are two cases. With no selected reference value, only the text is blanked. With a
     * selected value whose text differs from the field's, both the text and the selection are
     * dropped. Either way isDirty is overwritten, so it becomes true only if the old text was not
     * blank.
     */
    private fun clearInvalidRefDataFields(formFields: Collection<FormField>) {
        formFields.filter { it.refData != null }.forEach { field ->
            if (field.refDataValue == null) {
                field.isDirty = !field.value.isNullOrBlank()
                field.value = ""
                return@forEach
            }

            if (field.refDataValue?.value != null && field.refDataValue?.value != field.value) {
                field.isDirty = !field.value.isNullOrBlank()
                field.value = ""
                field.refDataValue = null
                field.refDataValueString = null
            }
        }
    }

    private fun clearUnlinkedChildFields(formFields: Collection<FormField>) {
        formFields.filter { it.refData != null }.forEach { field ->
            val refData = field.refData
            // The parent is looked up only when the child has a parent template id and a selected
            // value with non-null text. It is matched by templateFieldId, and the first match
            // wins.
            val parentField = if (refData?.parentTemplateFieldId == null || field.refDataValue == null || field.refDataValue?.value == null)
                null
            else
                formFields.firstOrNull { it.templateFieldId == refData.parentTemplateFieldId }

            // Because clearInvalidRefDataFields runs first, a parent that lost its selection in
            // this same pass clears its child here. The child is marked dirty even if its text was
            // already blank.
            if (parentField != null && parentField.refDataValue == null) {
                field.value = ""
                field.refDataValue = null
                field.refDataValueString = null
                field.isDirty = true
            }
        }
    }

    /**
     * A null collection adds nothing.
     */
    private fun addCalcFields(formFields: Collection<FormField>?, calcFields: MutableList<FormFieldDomain>) {
        formFields?.forEach { field ->
            if (FieldType.CALCULATION.intValue == field.type)
                calcFields.add(FormFieldDomain(field))
        }
    }

    private fun sortCalcFields(calcFields: MutableList<FormFieldDomain>) {
        // Subtracting lhs from rhs orders by descending weight. For example, weights 3 and 7 sort
        // as 7, then 3.
        calcFields.sortWith(Comparator { lhs, rhs ->
            rhs.formField.weight - lhs.formField.weight
        })
    }
}
