/*
 * Builds ORMLite-backed DAOs for reference data over one database helper per factory, chosen by a
 * database prefix. getInstance keeps one shared factory in the companion. It builds a fresh
 * factory, with a fresh helper, when there is none, when the prefix differs or when the helper is
 * no longer open. Each DAO property creates a new wrapper around the helper's RuntimeExceptionDao
 * on every read. The table DAO is also handed a column DAO, so table writes store their columns
 * too.
 */
package com.cynovio.holmes.dao.ormlite.refdata

import android.content.Context

import com.cynovio.holmes.dao.refdata.DataLogDao
import com.cynovio.holmes.dao.refdata.RefDataColumnDao
import com.cynovio.holmes.dao.refdata.RefDataDaoFactory
import com.cynovio.holmes.dao.refdata.RefDataTableDao
import com.cynovio.holmes.dao.refdata.RefDataValueDao
import com.cynovio.holmes.model.repo.refdata.DataLog
import com.cynovio.holmes.model.repo.refdata.RefDataColumn
import com.cynovio.holmes.model.repo.refdata.RefDataTable
import com.cynovio.holmes.model.repo.refdata.RefDataValue
import com.j256.ormlite.dao.RuntimeExceptionDao

class RefDataOrmLiteDaoFactory private constructor(context: Context, private val dbPrefix: String) : RefDataDaoFactory {
    companion object {
        /**
         * Last factory built by getInstance; null before the first call, and replaced rather than
         * cleared afterwards.
         */
        var INSTANCE : RefDataOrmLiteDaoFactory? = null

        // Reuses the shared instance unless the prefix changed or its helper was closed
        fun getInstance(context: android.content.Context, dbPrefix: String): com.cynovio.holmes.dao.ormlite.refdata.RefDataOrmLiteDaoFactory {
            // For example, two calls with prefix "a" return the same factory, while a later call
            // with "b" builds a new one and makes it the shared instance.
            return INSTANCE.run{
                if (this == null
                        || this.dbPrefix != dbPrefix
                        || !this.refDataDBHelper.isOpen) {
                    RefDataOrmLiteDaoFactory(context, dbPrefix)
                            .apply { INSTANCE = this }
                } else { this }
            }
        }
    }

    /**
     * Created once per factory; its isOpen state decides whether getInstance may reuse this
     * factory.
     */
    private val refDataDBHelper = RefDataDBHelper
            .getNewInstance(context, dbPrefix)


    override val dataLogDao: DataLogDao
        get() {
            val runtimeExceptionDao = this.refDataDBHelper.getRuntimeExceptionDao<RuntimeExceptionDao<DataLog, Int>, DataLog>(DataLog::class.java)
            return DataLogOrmLiteDao(runtimeExceptionDao)
        }

    override val refDataColumnDao: RefDataColumnDao
        get() {
            val runtimeExceptionDao = this.refDataDBHelper.getRuntimeExceptionDao<RuntimeExceptionDao<RefDataColumn, String>, RefDataColumn>(RefDataColumn::class.java)
            return RefDataColumnOrmLiteDao(runtimeExceptionDao)
        }

    override val refDataTableDao: RefDataTableDao
        get() {
            val runtimeExceptionDao = this.refDataDBHelper.getRuntimeExceptionDao<RuntimeExceptionDao<RefDataTable, String>, RefDataTable>(RefDataTable::class.java)
            return RefDataTableOrmLiteDao(runtimeExceptionDao, refDataColumnDao)
        }

    override val refDataValueDao: RefDataValueDao
        get() {
            val runtimeExceptionDao = this.refDataDBHelper.getRuntimeExceptionDao<RuntimeExceptionDao<RefDataValue, String>, RefDataValue>(RefDataValue::class.java)
            return RefDataValueOrmLiteDao(runtimeExceptionDao)
        }



}
