/*
 * Duplicates one form section in place. It copies the header and its fields, inserts the copies
 * after the section, renumbers every field's sequence and saves the whole list. On success the
 * copies are appended to the form and the resequenced list is returned. A missing input, or a
 * header that is not in the list, fails before anything is saved.
 */
package com.cynovio.holmes.domain.usecase.form

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.FieldDataSource
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField

/**
 * Copies a header's section (the header and its fields up to the next header) right after it,
 * with empty values, and saves the fields resequenced.
 */
class AddFieldsToFormUseCase(val fieldDataSource: FieldDataSource) :
        UseCase<UseCaseRequest<AddFieldsToFormUseCase.Request>, UseCaseResponse<List<FormField>>>() {

    override fun executeUseCase(request: UseCaseRequest<Request>) {
        val form = request.requestValue.form
        val headerField = request.requestValue.headerField
        // toMutableList gives a new list, so the request's list keeps its order. The FormField
        // objects are shared, though, and their sequence values are rewritten below.
        val formFields = request.requestValue.formFields?.toMutableList()
        val start = formFields?.indexOf(headerField) ?: -1
        if (form == null || headerField == null || formFields == null || start < 0) {
            useCaseCallback?.onFailure(Exception("Cannot copy header section. Form :$form, Header Field: $headerField , Fields: $formFields"))
            return
        }
        var end = start + 1
        // The section ends at the next HEADER1 or HEADER2, or at the end of the list; the header
        // itself is not tested. For [H1, A, B, H1, C] with the first H1, start=0 and end=3.
        while (end < formFields.size && formFields[end].type != FieldType.HEADER1.intValue && formFields[end].type != FieldType.HEADER2.intValue) {
            end++
        }
        // map builds the copies before addAll changes the list, which would otherwise invalidate
        // the subList view.
        val copies = formFields.subList(start, end).map { copyField(it, form) }
        formFields.addAll(end, copies)
        val firstSequence = formFields.first().sequence
        // Numbers the fields consecutively from the first field's sequence. Starting at 10, the
        // example becomes H1, A, B, H1', A', B', H1, C with sequences 10 to 17, shifting every
        // field after the section.
        formFields.forEachIndexed { index, field -> field.sequence = firstSequence + index }

        fieldDataSource.saveFields(formFields, object : LoadDataCallback<List<FormField>> {
            override fun onSuccess(t: List<FormField>?) {
                // Only the copies are added to form.fields, and a null collection counts as empty.
                // The response still carries the full resequenced list.
                form.fields = form.fields.orEmpty() + copies
                useCaseCallback?.onSuccess(UseCaseResponse(formFields))
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }

    private fun copyField(source: FormField, form: Form) = FormField().also {
        // A fresh objectId tells the copy apart from its source.
        it.objectId = FormField.CREATOR.newObjectId()
        it.type = source.type
        it.fieldId = source.fieldId
        it.templateFieldId = source.templateFieldId
        it.label = source.label
        it.helpText = source.helpText
        it.isSpan2Columns = source.isSpan2Columns
        it.indicator = source.indicator
        it.lockFieldType = source.lockFieldType
        it.maxRenderSizeRatio = source.maxRenderSizeRatio
        it.options = source.options
        it.refData = source.refData
        it.weight = source.weight
        it.decimalPlaces = source.decimalPlaces
        it.rounding = source.rounding
        it.formula = source.formula
        // Label fields keep their value; fields of every other type start empty.
        it.value = if (source.type == FieldType.LABEL.intValue) source.value else null
        it.required = source.required
        it.disabled = source.disabled
        it.hidden = source.hidden
        it.otp = source.otp
        it.metadata = source.metadata
        it.columnSpan = source.columnSpan
        it.mappedUserExtraFieldConfigId = source.mappedUserExtraFieldConfigId
        it.isVisible = source.isVisible
        it.form = form
        it.formObjectId = form.objectId
    }

    data class Request(val form: Form? = null, val headerField: FormField? = null, val formFields: List<FormField>? = null)
}
