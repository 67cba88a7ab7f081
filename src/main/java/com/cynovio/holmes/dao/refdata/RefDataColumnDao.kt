/*
 * Extends the generic String-keyed DAO template with column lookups by table id and a batch
 * create-or-update for reference-data columns.
 */
package com.cynovio.holmes.dao.refdata

import com.cynovio.holmes.dao.DaoTemplate
import com.cynovio.holmes.model.repo.refdata.RefDataColumn
import java.sql.SQLException

interface RefDataColumnDao : DaoTemplate<RefDataColumn, String> {
    @Throws(SQLException::class)
    fun findColumnsByTableId(tableId: String): List<RefDataColumn>

    @Throws(SQLException::class)
    fun findKeyByTableId(tableId: String): RefDataColumn?

    @Throws(SQLException::class)
    fun createOrUpdate(refDataColumns: List<RefDataColumn>)
}
