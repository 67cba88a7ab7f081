/*
 * Looks up reference-data columns by id through a cache in front of the column DAO, and deletes
 * columns together with their values. A lookup by id fills the cache only when the database has
 * the column. Deleting removes the entry, and a whole-table delete clears the cache. DAO failures
 * are logged and turned into null, an empty list or 0 instead of being thrown.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.refdata.RefDataColumnDao
import com.cynovio.holmes.model.repo.refdata.RefDataColumn
import com.cynovio.holmes.service.HolmesService

class RefDataColumnService : HolmesService() {
    companion object {
        private val TAG = RefDataColumnService::class.java.simpleName

        /**
         * Held in the companion, so every instance of the service reads and writes the same
         * entries.
         */
        private val refDataColumnCache = LinkedHashMap<String, RefDataColumn>()
    }

    private val refDataColumnDao: RefDataColumnDao?
    private val refDataValueService: RefDataValueService

    init {
        val configurationDaoFactory = referenceDaoFactory
        // The DAO stays null when no reference DAO factory exists, and each method then returns
        // its empty result.
        refDataColumnDao = configurationDaoFactory?.refDataColumnDao
        refDataValueService = RefDataValueService()
    }

    private fun findFromDb(id: String): RefDataColumn? {
        try {
            val refDataColumn = refDataColumnDao?.find(id) as RefDataColumn?
            if (refDataColumn != null) {
                refDataColumnCache[id] = refDataColumn
                return refDataColumn
            }
        } catch (ex: Exception) {
            Logger.e(TAG, "Querying RefDataColumn by id ", ex)
        }

        return null

    }

    fun delete(refDataColumn: RefDataColumn): Int {
        var result = 0
        try {
            refDataColumnDao?.run {
                result = refDataColumnDao!!.delete(refDataColumn)
            }

            // If deleting the column throws, this step is skipped, but the cache entry is still
            // removed below.
            refDataValueService.deleteByColumnId(refDataColumn.id)
        } catch (ex: Exception) {
            Logger.e(TAG, "Deleting RefDataColumn", ex)
        }

        refDataColumnCache.remove(refDataColumn.id)

        return result
    }

    fun deleteByTableId(tableId: String) {
        try {
            val refDataColumns = (refDataColumnDao?.findColumnsByTableId(tableId)) ?: emptyList()
            refDataColumns.forEach { delete(it) }
            // Each delete above already removed its own entry. Clearing afterwards also drops
            // cached columns that belong to other tables.
            refDataColumnCache.clear()
        } catch (ex: Exception) {
            Logger.e(TAG, "Deleting RefDataColumn ", ex)
        }

    }

    fun findAll(): List<RefDataColumn> {
        try {
            return refDataColumnDao?.findAll() ?: emptyList()
        } catch (ex: Exception) {
            Logger.e(TAG, "Querying all RefDataColumn ", ex)
        }
        return emptyList()
    }

    fun findById(id: String): RefDataColumn? {
        val refDataColumn = refDataColumnCache[id]

        // If the column is neither cached nor in the database, this returns null and caches
        // nothing, so repeated misses query the database again.
        return refDataColumn ?: findFromDb(id)

    }

    fun findKeyColumn(tableId: String): RefDataColumn? {
        try {
            return refDataColumnDao?.findKeyByTableId(tableId)
        } catch (ex: Exception) {
            Logger.e(TAG, "Querying Key RefDataColumn By Table Id ", ex)
        }
        return null
    }
}
