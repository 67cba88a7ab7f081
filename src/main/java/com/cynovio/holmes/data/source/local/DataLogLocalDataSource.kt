package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.refdata.DataLogDao
import com.cynovio.holmes.data.source.DataLogDataSource
import com.cynovio.holmes.model.repo.refdata.DataLog

import net.sqlcipher.database.SQLiteException

/**
 * Only SQLCipher's SQLiteException is passed to onFailure; other exceptions propagate.
 */
class DataLogLocalDataSource(private val dataLogDao: DataLogDao) : DataLogDataSource {

    /**
     * This method is used to load the data log based on a particular [DataLog.getDataType]
     */
    override fun findByDataType(dataType: Int?, callback: LoadDataCallback<DataLog>) {
            try {
                // The result may be null when no log exists for the type, and a null data type is
                // passed through unchanged.
                val dataLog = dataLogDao.findByDataType(dataType)
                callback.onSuccess(dataLog)
            } catch (e : SQLiteException) {
                callback.onFailure(e) // Failed to load data.
            }
    }
}
