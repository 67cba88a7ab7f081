/*
 * Adds a batch create-or-update of reference-data tables to the generic String-keyed DAO template.
 */
package com.cynovio.holmes.dao.refdata

import com.cynovio.holmes.dao.DaoTemplate
import com.cynovio.holmes.model.repo.refdata.RefDataTable
import java.sql.SQLException

interface RefDataTableDao : DaoTemplate<RefDataTable, String> {
    @Throws(SQLException::class)
    fun createOrUpdate(refDataTables: List<RefDataTable>)
}
