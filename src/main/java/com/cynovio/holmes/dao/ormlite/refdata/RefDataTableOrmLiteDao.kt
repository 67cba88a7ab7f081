/*
 * Stores reference tables through an ORMLite RuntimeExceptionDao, passing delete, lookup by id and
 * full listing straight to it. createOrUpdate writes a list of tables inside one batch call. It
 * writes each table's columns through the column DAO supplied by the factory, and rethrows any
 * failure as SQLException.
 */
package com.cynovio.holmes.dao.ormlite.refdata

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.refdata.RefDataColumnDao
import com.cynovio.holmes.dao.refdata.RefDataTableDao
import com.cynovio.holmes.model.repo.refdata.RefDataColumn
import com.cynovio.holmes.model.repo.refdata.RefDataTable
import com.j256.ormlite.dao.RuntimeExceptionDao

import java.sql.SQLException

import org.apache.commons.lang3.NotImplementedException

class RefDataTableOrmLiteDao (private val refDataTableDao : RuntimeExceptionDao<RefDataTable, String>,
                              private val refDataColumnDao: RefDataColumnDao)
    : RefDataTableDao {


    @Throws(SQLException::class)
    override fun create(src: RefDataTable) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun delete(src: RefDataTable): Int {
        return refDataTableDao.delete(src)
    }

    @Throws(SQLException::class)
    override fun find(id: String): RefDataTable? {
        // Returns null when no table has this id.
        return refDataTableDao.queryForId(id)
    }

    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(id: String): RefDataTable {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: RefDataTable) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: MutableList<RefDataTable>) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun createOrUpdate(refDataTables: List<RefDataTable>) {
        try {
            // The whole loop runs inside one callBatchTasks call, so ORMLite can group the writes
            // instead of handling each one alone.
            refDataTableDao.callBatchTasks {
                refDataTables.forEach { refDataTable ->
                    refDataTableDao.createOrUpdate(refDataTable)
                    // Each table's columns are written right after that table and before the next
                    // table.
                    refDataColumnDao.createOrUpdate(refDataTable.columns as List<RefDataColumn>)
                }
                // The Callable must return a value; null serves as the unused result.
                null
            }
        } catch (e:Exception) {
            // Wraps the RuntimeException that RuntimeExceptionDao throws, so callers see the
            // checked SQLException declared above.
            throw SQLException(e)
        }
    }

    @Throws(SQLException::class)
    override fun findAll(): MutableList<RefDataTable> {
        return refDataTableDao.queryForAll()
    }


}
