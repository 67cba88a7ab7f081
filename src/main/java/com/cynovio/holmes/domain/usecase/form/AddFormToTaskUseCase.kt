/*
 * Adds another instance of an existing form to its task. The new Form is built from the source
 * form with its own id, the given title and fresh copies of its fields. It is inserted straight
 * after the source in a copy of the task's form list, and the whole list is renumbered and saved.
 * The task's forms are replaced, and the caller gets the list, only after formDataSource.save
 * succeeds; missing inputs are reported through onFailure.
 */
package com.cynovio.holmes.domain.usecase.form

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.FormDataSource
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.Metadata
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Task

import java.util.ArrayList
import java.util.Date
import java.util.UUID

class AddFormToTaskUseCase constructor(
    private val formDataSource: FormDataSource
) :
    UseCase<UseCaseRequest<AddFormToTaskUseCase.Request>, UseCaseResponse<List<Form>>>() {

    /**
     * All three values are needed; executeUseCase fails if any of them is null, or if the task has
     * no form list.
     */
    data class Request(
        val form: Form? = null,
        val task: Task? = null,
        val newTitle: String? = null
    )

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        /**
         * The !! calls throw a NullPointerException when the request carries no value, instead of
         * reporting through onFailure.
         */
        val form: Form? = requestValues.getRequestValue()!!.form
        val task: Task? = requestValues.getRequestValue()!!.task
        /**
         * Working on a copy leaves task.forms untouched until the save succeeds.
         */
        val forms: MutableList<Form>? = task?.forms?.toMutableList()
        val newTitle: String? = requestValues.getRequestValue()!!.newTitle
        if (form == null || task == null || forms == null || newTitle == null) {
            useCaseCallback?.onFailure(
                Exception(
                    "Cannot Add Form to task. " +
                            "One of the dependencies is null, Form: " +
                            form +
                            ", Task: " +
                            task +
                            ", Forms: " +
                            forms +
                            ", Title: " +
                            newTitle
                )
            )
        } else {
            // mapForm returns null only when the source form has no field collection.
            val mapForm: Form? = mapForm(task, form, newTitle)
            if (mapForm == null) {
                useCaseCallback?.onFailure(Exception("Cannot Add form to task. Form is null"))
                return
            }
            val rearrangedList: MutableList<Form> = resequenceForm(form, mapForm, forms)
            formDataSource.save(rearrangedList, object : LoadDataCallback<List<Form>> {
                override fun onFailure(e: Exception) {
                    useCaseCallback?.onFailure(e)
                }

                override fun onSuccess(formList: List<Form>?) {
                    // task.forms is replaced and success is reported only when the saved list is
                    // not null.
                    if (formList != null) {
                        task.forms = formList
                        useCaseCallback?.onSuccess(UseCaseResponse(formList))
                    }
                }
            })
        }
    }

    private fun mapForm(task: Task?, mappedForm: Form, title: String): Form? {
        val fields: MutableCollection<FormField>? = mappedForm.getFields()
        if (fields != null) {
            val date = Date()
            val form = Form()
            form.setObjectId(UUID.randomUUID().toString())
            form.setTask(task)
            form.setTitle(title)
            form.setTemplateId(mappedForm.getTemplateId())
            form.setCreatedDate(date)
            form.setLastModifiedDate(date)
            // This sequence is provisional; resequenceForm renumbers the whole list afterwards.
            form.setSequence(mappedForm.getSequence() + 1)
            // Only the first field per template field id is copied
            val formFields = fields.asSequence()
                .distinctBy { it.templateFieldId }
                .map { f ->
                    mapField(f, form)
                }
            // The list is sized for every source field, though the distinct step may yield fewer.
            // For example, fields with template ids A, A, B give two copies.
            val mappedFields = ArrayList<FormField>(fields.size)
            mappedFields.addAll(formFields)

            // The new instance is always marked repeatable, whatever the source form says.
            form.setRepeatable(true)
            form.setFields(mappedFields)
            return form
        }
        return null
    }

    /**
     * Copies the layout and rules of a field into a new field with a new object id, attached to
     * the new form. Entered data does not carry over: refDataValue is cleared, and value is kept
     * only for LABEL fields.
     */
    private fun mapField(mappedField: FormField, form: Form): FormField {
        val field = FormField()
        field.objectId = FormField.CREATOR.newObjectId()
        field.type = mappedField.type
        field.fieldId = mappedField.fieldId
        field.templateFieldId = mappedField.templateFieldId
        field.label = mappedField.label
        field.helpText = mappedField.helpText
        field.isSpan2Columns = mappedField.isSpan2Columns
        field.sequence = mappedField.sequence
        field.indicator = mappedField.indicator
        field.lockFieldType = mappedField.lockFieldType
        field.maxRenderSizeRatio = mappedField.maxRenderSizeRatio
        field.options = mappedField.options
        field.refData = mappedField.refData
        field.weight = mappedField.weight
        field.decimalPlaces = mappedField.decimalPlaces
        field.rounding = mappedField.rounding
        field.formula = mappedField.formula
        field.refDataValue = null
        val value: String?
        if (mappedField.type == FieldType.LABEL.intValue) {
            value = mappedField.value
        } else {
            value = null
        }
        field.value = value

        val metadata: Metadata? = mappedField.metadata
        field.required = mappedField.required
        field.disabled = mappedField.disabled
        field.otp = mappedField.otp
        field.metadata = metadata
        field.columnSpan = mappedField.columnSpan
        field.mappedUserExtraFieldConfigId = mappedField.mappedUserExtraFieldConfigId

        // A field with metadata starts visible only if its metadata has no rules; without
        // metadata, isVisible keeps the FormField default.
        if (metadata != null) {
            field.isVisible = metadata.rules.isEmpty()
        }

        field.form = form
        field.formObjectId = form.objectId

        return field
    }

    /**
     * Inserts the new form right after the source and sets every sequence to its list index. For
     * [F0, F1, F2] with source F1 at index 1, the new form N goes to index 2, giving [F0, F1, N,
     * F2] with sequences 0 to 3. If equals does not find the source, indexOf gives -1 and N is
     * inserted at the front.
     */
    private fun resequenceForm(
        form: Form,
        mappedForm: Form,
        forms: MutableList<Form>
    ): MutableList<Form> {
        val indexOf: Int = forms.indexOf(form)
        forms.add(indexOf + 1, mappedForm)
        forms.forEachIndexed { index, item ->
            item.setSequence(index)
        }
        return forms
    }

    companion object {

        private val TAG: String = AddFormToTaskUseCase::class.java.simpleName
    }

}
