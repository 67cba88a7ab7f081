/*
 * Serves RefDataColumn rows, keyed by String, through a RuntimeExceptionDao. It lists all columns
 * or only those of one table, finds a table's key column, looks a column up by id, deletes a
 * column, and writes many columns at once with a batched create-or-update.
 */
package com.cynovio.holmes.dao.ormlite.refdata

import com.cynovio.holmes.dao.refdata.RefDataColumnDao
import com.cynovio.holmes.model.repo.refdata.RefDataColumn
import com.j256.ormlite.dao.RuntimeExceptionDao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

class RefDataColumnOrmLiteDao(private val refDataColumnDao: RuntimeExceptionDao<RefDataColumn, String>) : RefDataColumnDao {
    override fun findColumnsByTableId(tableId: String): List<RefDataColumn> {
        // Returns every column whose tableId matches; an unknown tableId gives an empty list.
        return refDataColumnDao.queryBuilder().where().eq("tableId", tableId).query()
    }

    /**
     * Returns the first column of the table marked as key, or null when none is.
     */
    override fun findKeyByTableId(tableId: String): RefDataColumn? {
        return refDataColumnDao.queryBuilder().where().eq("tableId", tableId).and().eq("isKey", true).queryForFirst()
    }

    override fun create(src: RefDataColumn) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun find(id: String): RefDataColumn? {
        // Looks the column up by primary key and gives null when no row has that id.
        return refDataColumnDao.queryForId(id)
    }

    override fun get(str: String): RefDataColumn {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun save(src: RefDataColumn) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun delete(refDataColumn: RefDataColumn): Int {
        // Returns the number of rows deleted, so 0 means the column was not stored.
        return refDataColumnDao.delete(refDataColumn)
    }

    override fun findAll(): List<RefDataColumn> = refDataColumnDao.queryForAll()

    override fun save(src: MutableList<RefDataColumn>) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun createOrUpdate(refDataColumns: List<RefDataColumn>) {
        try {
            // All the createOrUpdate calls run as one batch task. Each item is inserted when its
            // id is new and updated otherwise. Any failure is rethrown as a SQLException that
            // wraps the original exception as its cause.
            refDataColumnDao.callBatchTasks<Void> {
                for (rdc in refDataColumns) {
                    refDataColumnDao.createOrUpdate(rdc)
                }
                null
            }
        } catch (exception: Exception) {
            throw SQLException(exception)
        }

    }
}
