/*
 * Reads template fields through the DAO, and looks up template field refdata through an LRU cache
 * shared by all instances. getTemplateFieldRefData checks the cache by template field id first and
 * falls back to the database on a miss. A database hit is then stored in the cache, and clearCache
 * empties it for every instance.
 */
package com.cynovio.holmes.data.source.local

import android.util.LruCache
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.TemplateFieldDao
import com.cynovio.holmes.data.source.TemplateFieldDataSource
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.TemplateField
import com.cynovio.holmes.model.repo.TemplateFieldRefData
import java.sql.SQLException

class TemplateFieldLocalDataSource(private val templateFieldDao: TemplateFieldDao)
    : TemplateFieldDataSource {

    companion object {
        val TAG = TemplateFieldLocalDataSource::class.java.simpleName
        /**
         * Lives in the companion, so every instance shares it. With LruCache's default sizeOf, the
         * 4096 limit counts entries.
         */
        private val templateFieldRefDataCache = LruCache<String, TemplateFieldRefData>(4096)

        fun clearCache() = templateFieldRefDataCache.evictAll()
    }

    override fun findTemplateFields(templateIds: List<String>, callback: LoadDataCallback<List<TemplateField>>) {
        try {
            val result = mutableListOf<TemplateField>()
            // Fields with null refData are dropped, so the callback only receives fields that
            // carry refdata.
            templateFieldDao.find(templateIds).forEach {
                if (it.refData != null) {
                    result.add(it)
                }
            }
            callback.onSuccess(result)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * A null templateFieldId skips the cache, and the database fallback then returns null as well.
     */
    override fun getTemplateFieldRefData(formField: FormField): TemplateFieldRefData? =
            formField.templateFieldId?.let { templateFieldRefDataCache[it] } ?: getTemplateFieldRefDataFromDb(
                    formField)

    private fun getTemplateFieldRefDataFromDb(field: FormField): TemplateFieldRefData? {
        var result: TemplateFieldRefData? = null
        // Database and runtime errors are logged rather than passed on, and the caller then gets
        // null.
        field.templateFieldId?.let { templateFieldId ->
            try {
                templateFieldDao.find(templateFieldId)?.let { templateField ->
                    templateField.refData?.let { result = templateField.refData }
                }
            } catch (e: SQLException) {
                Logger.e(TAG,
                        "An error has occurred while retrieving the template field refdata.", e)
            } catch (e: RuntimeException) {
                Logger.e(TAG,
                        "An error has occurred while retrieving the template field refdata.", e)
            }

            // Save an instance of template field refdata to cache.
            result?.let {
                templateFieldRefDataCache.put(templateFieldId, it)
            }
        }

        return result
    }
}
