/*
 * Reads and writes DataLog rows through a RuntimeExceptionDao, matching on the entityType column
 * both to find a record and to store its last version.
 */
package com.cynovio.holmes.dao.ormlite.refdata

import com.cynovio.holmes.dao.refdata.DataLogDao
import com.cynovio.holmes.model.repo.refdata.DataLog
import com.j256.ormlite.dao.RuntimeExceptionDao

class DataLogOrmLiteDao(private val refDataColumnDao: RuntimeExceptionDao<DataLog, Int>) : DataLogDao {
    override fun findByDataType(entityType: Int?): DataLog? {
        val results = refDataColumnDao.queryBuilder()
                .where().eq("entityType", entityType).query()

        // When several rows share an entityType, the first in query order is returned. An empty
        // result gives null.
        if (results != null && results.isNotEmpty()) {
            return results.first()

        } else {
            return null
        }
    }

    override fun updateLastVersion(entityId: Int?, lastVersion: Long?) {
        var dataLog: DataLog? = refDataColumnDao.queryBuilder()
                .where().eq("entityType", entityId)
                .queryForFirst()

        // When no row matches, a new DataLog with that entityType is built so that createOrUpdate
        // inserts it. A matching row is updated in place instead.
        if(dataLog == null){
            dataLog = DataLog().apply { entityType = entityId }
        }

        // A null lastVersion throws at this point. The Long value is narrowed to Int before it is
        // stored.
        dataLog.lastVersion = lastVersion!!.toInt()
        refDataColumnDao.createOrUpdate(dataLog)
    }
}
