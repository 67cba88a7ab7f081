/*
 * Saves, looks up and deletes form fields through the form field DAO, reporting through
 * LoadDataCallback. Every method catches any Exception and passes it to onFailure, so none of them
 * throws to the caller.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.FormFieldDao
import com.cynovio.holmes.data.source.FieldDataSource
import com.cynovio.holmes.model.repo.FormField

class FieldLocalDataSource(private val fieldDao: FormFieldDao) : FieldDataSource {

    override fun saveFields(formFields: List<FormField>, callback: LoadDataCallback<List<FormField>>) {
        try {
            fieldDao.save(formFields)
            // The list save returns the same list it was given, while saveField and delete call
            // onSuccess with no value.
            callback.onSuccess(formFields)
        } catch (e : Exception) {
            callback.onFailure(e)
        }
    }

    override fun saveField(formField: FormField, callback: LoadDataCallback<Void>) {
        try {
            fieldDao.save(formField)
            callback.onSuccess()
        } catch (e : Exception) {
            callback.onFailure(e)
        }
    }

    override fun findFieldFromForms(formIds: List<String>, fieldId: String, callback: LoadDataCallback<FormField>) {
        try {
            // The field is searched for by fieldId among the given form ids, and the DAO's result
            // is passed to onSuccess as is.
            callback.onSuccess(fieldDao.findFieldFromForms(formIds, fieldId))
        } catch (e : Exception) {
            callback.onFailure(e)
        }
    }

    override fun delete(formFields: List<FormField>, callback: LoadDataCallback<Void>) {
        try {
            fieldDao.delete(formFields)
            callback.onSuccess()
        } catch (e : Exception) {
            callback.onFailure(e)
        }
    }
}
