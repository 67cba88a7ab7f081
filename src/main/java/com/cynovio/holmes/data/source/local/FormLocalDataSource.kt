/*
 * Serves forms and form fields from the local database through FormDao and FormFieldDao. Results
 * come back through the LoadDataCallback rather than as return values. Each method runs the DAO
 * call directly and then calls onSuccess or onFailure.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.FormDao
import com.cynovio.holmes.dao.FormFieldDao
import com.cynovio.holmes.data.source.FormDataSource
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Task
import java.sql.SQLException

class FormLocalDataSource(
        private val formDao: FormDao,
        private val formFieldDao: FormFieldDao) : FormDataSource {

    /**
     * Fills each task's forms in place with one DAO lookup per task, then returns the same list. A
     * SQLException part-way leaves the earlier tasks already filled. Example: with three tasks and
     * a failure on the second, the first keeps its forms and the third is untouched.
     */
    override fun attachForms(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        try {
            tasks.forEach {
                it.forms = formDao.findByMobileTaskId(it.mobileTaskId)
            }
            callback.onSuccess(tasks)
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    /**
     * Unlike the lookups, any exception from the delete becomes onFailure, not only a
     * SQLException.
     */
    override fun delete(form: Form, callback: LoadDataCallback<Void>) {
        try {
            formDao.delete(form)
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    override fun findByMobileTaskId(mobileTaskId: Int, callback: LoadDataCallback<List<Form>>) {
        try {
            callback.onSuccess(formDao.findByMobileTaskId(mobileTaskId))
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    override fun findFormFieldByFormIdAndFieldId(formIds: List<String>, fieldIds: String, callback: LoadDataCallback<FormField>) {
        var field: FormField? = null

        try {
            field = formFieldDao.findFieldFromForms(formIds, fieldIds)
            // No matching field is reported as success with a null field.
            callback.onSuccess(field)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun save(forms: List<Form>, callback: LoadDataCallback<List<Form>>) {
        // The save and both callbacks run inside the block handed to callBatchTask, so the
        // callback is invoked from within that batch call.
        formDao.callBatchTask {
            try {
                formDao.save(forms)

                callback.onSuccess(forms)
            } catch (e: Exception) {
                callback.onFailure(e)
            }
        }
    }
}
