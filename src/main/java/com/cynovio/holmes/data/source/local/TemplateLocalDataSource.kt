/*
 * Serves templates and service-type template links from the two DAOs, reporting each result
 * through a LoadDataCallback instead of a return value, with exceptions sent to onFailure. Lookups
 * by service type first resolve template ids through the service-type template info DAO, then load
 * those templates and keep them in a process-wide LRU cache keyed by service type id. The cache is
 * shared by all instances through the companion object, and only clearCache empties it. The save
 * and delete methods here leave the cache untouched, so cached lists can differ from the database
 * until clearCache is called.
 */
package com.cynovio.holmes.data.source.local

import android.util.LruCache
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.ServiceTypeTemplateInfoDao
import com.cynovio.holmes.dao.TemplateDao
import com.cynovio.holmes.data.source.TemplateDataSource
import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import com.cynovio.holmes.model.repo.Template

/**
 * Concrete implementation of a data source as a db.
 */

class TemplateLocalDataSource(
        private val templateDao: TemplateDao,
        private val serviceTypeTemplateInfoDao: ServiceTypeTemplateInfoDao
) : TemplateDataSource {

    companion object {
        val TAG = TemplateLocalDataSource::class.java.simpleName

        /**
         * Holds at most 99 service-type entries, because LruCache counts each entry as size one
         * unless sizeOf is overridden, and it evicts the least recently used key first. A cache
         * hit hands out the same list instance that was stored.
         */
        var serviceTypesTemplatesCache: LruCache<String, List<Template>> = LruCache(99)

        /**
         * Drops every cached service-type list so the next findTemplates(serviceTypeId) call
         * reloads from the DAOs.
         */
        public fun clearCache() {
            serviceTypesTemplatesCache.evictAll()
        }
    }

    override fun deleteTemplate(template: Template, callback: LoadDataCallback<Void>) {
        try {
            templateDao.delete(template)
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun deleteTemplates(templates: List<Template>, callback: LoadDataCallback<Void>) {
        try {
            // Every template is attempted even if an earlier one throws, and only the last
            // exception is kept. Example: deleting [A, B, C] where B fails still tries C, then
            // reports B's exception through onFailure. An empty list reports success.
            templateDao.callBatchTask {
                var error: Exception? = null
                for (template in templates) {
                    try {
                        templateDao.delete(template)
                    } catch (e: Exception) {
                        error = e
                    }
                }

                // The elvis branch runs the success lambda only when no error was recorded.
                error?.let { callback.onFailure(it) } ?: {
                    callback.onSuccess(null)
                }()
            }
        } catch (e: Exception) {
            // Catches failures raised by callBatchTask itself, outside the per-template loop.
            callback.onFailure(e)
        }
    }

    override fun findAll(callback: LoadDataCallback<List<Template>>) {
        try {
            callback.onSuccess(templateDao.findAll())
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findServiceTypeTemplateInfoByServiceTypeId(serviceTypeId: String, callback: LoadDataCallback<List<ServiceTypeTemplateInfo>>) {
        try {
            callback.onSuccess(serviceTypeTemplateInfoDao.findByServiceTypeId(serviceTypeId))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findTemplate(id: String, callback: LoadDataCallback<Template>) {
        try {
            callback.onSuccess(templateDao.find(id))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findTemplates(ids: List<String>, callback: LoadDataCallback<List<Template>>) {
        try {
            callback.onSuccess(templateDao.findAll(ids))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun saveTemplate(template: Template?, callback: LoadDataCallback<Void>) {
        try {
            templateDao.save(template)
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun saveTemplates(templates: List<Template>, callback: LoadDataCallback<Void>) {
        try {
            // Uses the same error handling as deleteTemplates. Each template is saved and timed,
            // and failures are collected while the rest are still saved. Only the last failure is
            // reported.
            templateDao.callBatchTask {
                var error: Exception? = null
                for (template in templates) {
                    try {
                        Logger.i(TAG, "Saving template ${template.title} with ${template.fields?.size} fields")
                        val durationCalculator = DurationCalculator().start()
                        templateDao.save(template)
                        Logger.i(TAG, "Saved template ${template.title} with ${template.fields?.size} fields, duration ${durationCalculator.end().formattedTime}")
                    } catch (e: Exception) {
                        error = e
                    }
                }

                error?.let { callback.onFailure(it) } ?: {
                    callback.onSuccess(null)
                }()
            }
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findTemplates(serviceTypeId: String, callback: LoadDataCallback<List<Template>>) {
        try {
            // A null result means the service type was never loaded or was evicted. An empty list
            // is cached like any other value, so a service type with no templates also counts as a
            // hit.
            val cachedTemplates = serviceTypesTemplatesCache.get(serviceTypeId)
            if (cachedTemplates == null) {
                val templateInfoIds = findTemplateInfoIds(serviceTypeId)
                val templates = templateDao.findAll(templateInfoIds)

                /*
                 * Copy the fields' screen settings and group settings into plain ArrayLists
                 * before the templates are cached and returned.
                 */
                templates.forEach { template ->
                    template.fields?.forEach { templateField ->
                        templateField.screenSettings = ArrayList(templateField.screenSettings)
                        templateField.screenSettings?.forEach { screenSetting ->
                            screenSetting.groupSettings = ArrayList(screenSetting.groupSettings)
                        }
                    }
                }

                // The copied lists are what gets cached, so later hits return these same Template
                // objects. Any change a caller makes to them is seen by every later caller.
                serviceTypesTemplatesCache.put(serviceTypeId, templates)
                callback.onSuccess(templates)
            } else {
                callback.onSuccess(cachedTemplates)
            }
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    private fun findTemplateInfoIds(serviceTypeId: String): List<String> {
        val list = serviceTypeTemplateInfoDao.findByServiceTypeId(serviceTypeId)
        // Skips infos whose template or template id is null, which lets the double-bang unwraps
        // below hold. Example: infos linking templates A, none and B yield [A, B], and order and
        // duplicates are kept.
        val resultList = list.asSequence()
                .filter {
                    it.template?.id != null
                }
                .map { templateInfo ->
                    templateInfo.template!!.id!!
                }
        return resultList.toList()
    }

}
