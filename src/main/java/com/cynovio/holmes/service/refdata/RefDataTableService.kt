package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.dao.refdata.DataLogDao
import com.cynovio.holmes.dao.refdata.RefDataTableDao
import com.cynovio.holmes.data.source.DataLogDataSource
import com.cynovio.holmes.model.repo.refdata.RefDataTable
import com.cynovio.holmes.service.HolmesService
import com.cynovio.holmes.service.refdata.model.RefDataTableSyncLogs

import java.sql.SQLException

class RefDataTableService : HolmesService(), RefDataServiceContract<RefDataTableSyncLogs> {

    companion object {
        private val TAG = RefDataTableService::class.java.simpleName
    }

    private val refDataTableDao: RefDataTableDao = referenceDaoFactory!!.refDataTableDao
    private val refDataLogDao: DataLogDao = referenceDaoFactory!!.dataLogDao
    private val refDataColumnService: RefDataColumnService = RefDataColumnService()

    /**
     * Creates or updates Ref Data Tables in local database from their sync logs; tables of
     * delete logs are removed
     *
     * @param refDataTableSyncLogs Ref Data Tables sync logs
     */
    override fun createOrUpdate(refDataTableSyncLogs: List<RefDataTableSyncLogs>) {
        if (!refDataTableSyncLogs.isEmpty()) {
            try {
                val deleteLogs: MutableList<RefDataTableSyncLogs> = mutableListOf()
                val saveLogs: MutableList<RefDataTableSyncLogs> = mutableListOf()
                // Sort delete logs from others
                refDataTableSyncLogs.forEach { logs ->
                    if (logs.operation == 3) {
                        deleteLogs.add(logs)
                    } else {
                        saveLogs.add(logs)
                    }
                }
                // Convert to data
                val refDataTables = CollectionUtil.transform(saveLogs, object : Transformer<RefDataTable, RefDataTableSyncLogs> {
                    override fun transform(objectToTransform: RefDataTableSyncLogs): RefDataTable {
                        // Save logs must carry data, otherwise this throws a null pointer
                        // exception rather than an SQLException.
                        return objectToTransform.data!!
                    }
                })
                // Store data
                refDataTableDao.createOrUpdate(refDataTables)
                // Perform deletes
                deleteLogs.forEach { logs ->
                    delete(logs.data)
                }
                // Get max version and store in Log (logs ordered by descending version)
                val maxVersionLog = CollectionUtil.findOne(refDataTableSyncLogs, Comparator<RefDataTableSyncLogs> { lhs, rhs ->
                    if (rhs.version < lhs.version) {
                        -1
                    } else if (rhs.version == lhs.version) {
                        0
                    } else {
                        1
                    }
                })
                // The comparator puts higher versions first, so findOne is expected to return the
                // highest-version log; a null result passes a null version.
                refDataLogDao.updateLastVersion(DataLogDataSource.REF_DATA_TABLE_ENTITY_TYPE, maxVersionLog?.version)
            } catch (ex: SQLException) {
                Logger.e(TAG, "Error replacing RefDataTables ", ex)
            }
        } else {
            Logger.i(TAG, "Unable to Replace all : Empty Reference Data Table List")
        }
    }

    /**
     * Delete ref data table and, when it has an id, its columns
     *
     * @param table Ref data table to delete
     * @return Row number affected (0 or greater)
     */
    fun delete(table: RefDataTable?): Int {
        var deleted = 0
        try {
            // A null table throws here; only SQLException is caught, so that escapes the method.
            deleted = refDataTableDao.delete(table!!)
            // Columns are removed only after the table delete succeeds, and only when the table
            // has an id.
            table.id?.let {
                refDataColumnService.deleteByTableId(it)
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error Deleting RefDataTable ", e)
        }

        // Stays 0 when the delete fails with an SQLException.
        return deleted
    }

    /**
     * Get all ref data tables
     *
     * @return All ref data tables in local database
     */
    fun findAll(): List<RefDataTable> {
        try {
            return refDataTableDao.findAll()
        } catch (e: SQLException) {
            Logger.e(TAG, "Error querying all RefDataTable ", e)
        }

        // Query failures are logged and reported as no tables.
        return emptyList()
    }

    /**
     * @inheritDoc
     */
    override fun getMaxVersion(): Int {
        // Returns 0 when no log row or last version exists, or on any exception.
        var version = 0
        try {
            refDataLogDao.findByDataType(DataLogDataSource.REF_DATA_TABLE_ENTITY_TYPE)?.let {
                it.lastVersion?.let {
                    version = it
                }
            }
        } catch (ignore: Exception) {
        }

        return version
    }
}
