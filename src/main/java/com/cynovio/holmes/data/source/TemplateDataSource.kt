/*
 * Declares the callback-based contract for saving, deleting and looking up templates. Each call
 * reports its outcome through a LoadDataCallback rather than a return value.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import com.cynovio.holmes.model.repo.Template

interface TemplateDataSource {

    fun saveTemplate(template: Template?, callback: LoadDataCallback<Void>)
    fun saveTemplates(templates: List<Template>, callback: LoadDataCallback<Void>)
    fun deleteTemplate(template: Template, callback: LoadDataCallback<Void>)
    fun deleteTemplates(templates: List<Template>, callback: LoadDataCallback<Void>)

    fun findTemplate(id: String, callback: LoadDataCallback<Template>)
    /**
     * Two findTemplates overloads exist: a single String selects this one and a List of ids
     * selects the one below, so the argument type decides which lookup runs.
     */
    fun findTemplates(id: String, callback: LoadDataCallback<List<Template>>)
    fun findAll(callback: LoadDataCallback<List<Template>>)
    fun findTemplates(ids: List<String>, callback: LoadDataCallback<List<Template>>)
    fun findServiceTypeTemplateInfoByServiceTypeId(serviceTypeId: String, callback: LoadDataCallback<List<ServiceTypeTemplateInfo>>)
}
