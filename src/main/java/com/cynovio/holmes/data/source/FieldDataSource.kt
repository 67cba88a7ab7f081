package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.FormField

/**
 * Data Source or Repository Layer definition for obtaining and saving FieldModel Details
 *
 * <hr/>
 *
 * Defines the interface to all Data Source classes that happens to contain and/or obtain
 * the FieldModel's information.
 */

interface FieldDataSource {

    /**
     * Search the given forms for the field.
     */
    fun findFieldFromForms(searchForms: List<String>, fieldName: String, callback: LoadDataCallback<FormField>)

    fun saveField(field: FormField, callback: LoadDataCallback<Void>)

    fun delete(fields: List<FormField>, callback: LoadDataCallback<Void>)

    /**
     * Unlike saveField, the callback receives the saved fields.
     */
    fun saveFields(fields: List<FormField>, callback: LoadDataCallback<List<FormField>>)
}
