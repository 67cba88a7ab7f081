/*
 * Removes a form from a task. It first builds a copy of the task's forms without the form, then
 * deletes the form through the FormDataSource. Only after a successful delete does it replace the
 * task's forms and report the new list. A null form or task fails at once without touching the
 * data source.
 */
package com.cynovio.holmes.domain.usecase.form

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.FormDataSource
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.Task

/**
 * Removes a [Form] from a [Task].
 */
class RemoveFormFromTaskuseCase(private val formDataSource: FormDataSource) : UseCase<UseCaseRequest<RemoveFormFromTaskuseCase.Request>, UseCaseResponse<List<Form>>>() {

    override fun executeUseCase(request: UseCaseRequest<Request>) {
        val formToRemove = request.requestValue.form
        val taskDetails = request.requestValue.task
        if (formToRemove != null && taskDetails != null) {
            val forms = taskDetails.forms?.toMutableList()
            // Entries are matched by formMobileId rather than by equality, so every entry sharing
            // that id is dropped. If the task has no forms list, forms stays null.
            forms?.removeAll { it.formMobileId == formToRemove.formMobileId }

            formDataSource.delete(formToRemove, object : LoadDataCallback<Void> {
                override fun onSuccess(t: Void?) {
                    // The task keeps its old list when the delete fails.
                    taskDetails.forms = forms
                    // A null forms list is reported as an empty list.
                    useCaseCallback?.onSuccess(UseCaseResponse(forms ?: listOf<Form>()))
                }

                override fun onFailure(e: Exception) {
                    useCaseCallback?.onFailure(e)
                }
            })

        } else {
            useCaseCallback?.onFailure(Exception("Cannot remove form when task or form is null"))
        }
    }

    data class Request(val form: Form? = null, val task: Task? = null)
}
