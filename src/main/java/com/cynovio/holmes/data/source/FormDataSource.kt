/*
 * Declares how forms are found, saved, attached to tasks and deleted, with each result returned
 * through a LoadDataCallback. saveFormSuspending wraps the callback save in a coroutine that
 * resumes with the saved list or throws the reported exception.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

interface FormDataSource {

    /**
     * Find all forms of the task as well as their fields
     *
     */
    fun findByMobileTaskId(taskId: Int, callback: LoadDataCallback<List<Form>>)
    /**
     * Takes a list of form ids to search, matched with a single field id.
     */
    fun findFormFieldByFormIdAndFieldId(formId: List<String>, fieldId: String, callback: LoadDataCallback<FormField>)
    fun save(forms: List<Form>, callback: LoadDataCallback<List<Form>>)

    suspend fun saveFormSuspending(forms: List<Form>): List<Form> =
            suspendCoroutine { continuation -> save(forms, object : LoadDataCallback<List<Form>>{
                override fun onSuccess(forms: List<Form>?) {
                    // A null list on success makes `!!` throw NullPointerException instead of
                    // resuming, so implementations must pass a list.
                    continuation.resume(forms!!)
                }

                override fun onFailure(e: Exception) {
                    continuation.resumeWithException(e)
                }
            }) }

    fun attachForms(tasks: List<Task>, callback: LoadDataCallback<List<Task>>)

    fun delete(form: Form, callback: LoadDataCallback<Void>)
}
