/*
 * Declares the queries on reference-data values on top of the generic String-keyed DAO template.
 * Values can be filtered by column, row, table, value, status, parent row or parent value. It also
 * declares a per-column count, a child-table check and a batch create-or-update. Every finder that
 * returns a list may return null, so callers must handle null as well as an empty list.
 */
package com.cynovio.holmes.dao.refdata

import com.cynovio.holmes.dao.DaoTemplate
import com.cynovio.holmes.model.repo.refdata.RefDataValue
import java.sql.SQLException

interface RefDataValueDao : DaoTemplate<RefDataValue, String> {
    @Throws(SQLException::class)
    fun findByColumnIdValue(columnId: String, value: String?): List<RefDataValue>?

    @Throws(SQLException::class)
    fun findByColumnIdAndRowId(
        columnId: String,
        rowId: String?,
        sequence: Long
    ): List<RefDataValue>?

    @Throws(SQLException::class)
    fun findByColumnIdsRowIdsValue(
        columnIds: List<String>?,
        rowIds: List<String>?,
        value: String?,
        status: Long
    ): List<RefDataValue>?

    @Throws(SQLException::class)
    fun find(
        tableId: String?,
        columnIds: List<String>?,
        rowIds: List<String>?,
        value: String?,
        status: Long
    ): List<RefDataValue>?

    @Throws(SQLException::class)
    fun findById(id: String): List<RefDataValue>?

    @Throws(SQLException::class)
    fun withChildTable(parentColumnId: String?, tableId: String): Boolean

    /**
     * These lookups start from a parent row or a parent value id rather than from a column.
     */
    @Throws(SQLException::class)
    fun findByParentRowId(parentRowId: String): List<RefDataValue>?

    @Throws(SQLException::class)
    fun findByParentValueId(parentValueId: String): List<RefDataValue>?

    @Throws(SQLException::class)
    fun getRefDataValueCountByColumnId(columnId: String): Long

    /**
     * The whole batch is passed as one list, as in the column and table DAOs.
     */
    @Throws(SQLException::class)
    fun createOrUpdate(refDataValue: List<RefDataValue>)
}
