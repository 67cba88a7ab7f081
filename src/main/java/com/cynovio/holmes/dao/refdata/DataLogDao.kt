/*
 * Declares reads and version updates for per-data-type log records; both operations may throw
 * SQLException.
 */
package com.cynovio.holmes.dao.refdata

import com.cynovio.holmes.model.repo.refdata.DataLog
import java.sql.SQLException

interface DataLogDao {
    @Throws(SQLException::class)
    fun updateLastVersion(dataType: Int?, version: Long?)

    @Throws(SQLException::class)
    fun findByDataType(dataType: Int?): DataLog?
}
