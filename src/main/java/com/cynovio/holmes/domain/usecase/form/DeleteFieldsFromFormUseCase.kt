/*
 * Deletes a header section of a form: the given header field plus every field after it, stopping
 * before the next HEADER1 or HEADER2 field. The section is collected from a mutable copy of the
 * form's fields and deleted through the FieldDataSource. Only after that delete succeeds is the
 * section taken out of the copy, the copy stored on the form and the remaining fields reported.
 * Failures, including any null input, go to the use case callback.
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
 * Deletes a group of fields from a form.
 */
class DeleteFieldsFromFormUseCase(val fieldDataSource: FieldDataSource) :
        UseCase<UseCaseRequest<DeleteFieldsFromFormUseCase.Request>, UseCaseResponse<List<FormField>>>() {

    override fun executeUseCase(request: UseCaseRequest<Request>) {
        val form = request.requestValue.form
        val headerFormField = request.requestValue.headerField
        val formFields = form?.fields?.toMutableList()
        if (form != null && headerFormField != null && formFields != null) {
            var fittedFormFields = ArrayList<FormField>()
            fittedFormFields.add(headerFormField)
            // Scanning starts just after the header. For fields [H1, a, b, H2, c] with header H1,
            // the scan starts at index 1, collects a and b, and stops at H2, so [H1, a, b] is
            // deleted. If the header is not in the list, indexOf gives -1 and the scan starts at
            // index 0.
            var i = formFields.indexOf(headerFormField) + 1
            val size = formFields.size
            while (i < size) {
                val nextField = formFields[i]
                if (nextField.type == FieldType.HEADER1.intValue || nextField.type == FieldType.HEADER2.intValue) {
                    break
                }

                fittedFormFields.add(nextField)
                i++
            }

            fieldDataSource.delete(fittedFormFields, object : LoadDataCallback<Void> {
                override fun onSuccess(t: Void?) {
                    // Both the form and the local list are changed only inside the success
                    // callback, so a failed delete leaves the form's fields as they were.
                    formFields.removeAll(fittedFormFields)
                    form.fields = formFields
                    useCaseCallback?.onSuccess(UseCaseResponse(formFields))
                }

                override fun onFailure(e: Exception) {
                    useCaseCallback?.onFailure(e)
                }
            })
        } else {
            useCaseCallback?.onFailure(
                    Exception("Cannot delete header section. One of the dependencies is null. " +
                            "Form :$form, Header Field: $headerFormField , Fields: $formFields"))
        }
    }

    data class Request(val form: Form? = null, val headerField: FormField? = null)
}
