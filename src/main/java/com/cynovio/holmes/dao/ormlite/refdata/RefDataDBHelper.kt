/*
 * Opens one SQLCipher-encrypted reference-data database per prefix, holding tables for
 * RefDataTable, RefDataValue, RefDataColumn and DataLog. getNewInstance loads the SQLCipher native
 * libraries and fetches the password from DeviceManager before calling the private constructor. A
 * fresh database gets all four tables at schema version 2. An upgrade from version 1 adds only the
 * DataLog table and leaves existing data in place.
 */
package com.cynovio.holmes.dao.ormlite.refdata

import android.content.Context
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.dao.ormlite.DatabaseHook
import com.cynovio.holmes.model.repo.refdata.DataLog
import com.cynovio.holmes.model.repo.refdata.RefDataColumn
import com.cynovio.holmes.model.repo.refdata.RefDataTable
import com.cynovio.holmes.model.repo.refdata.RefDataValue
import com.j256.ormlite.sqlcipher.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import net.sqlcipher.database.SQLiteDatabase

class RefDataDBHelper private constructor(context: Context, val dbPrefix: String, password: String) :
        OrmLiteSqliteOpenHelper(context, "$dbPrefix-$DATABASE_NAME", DATABASE_VERSION, password, DatabaseHook) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase, connectionSource: ConnectionSource) {
        Logger.i(TAG, "Creating refdata database. Path: ${sqLiteDatabase.path}")

        // Any exception is logged and swallowed. A failure partway through leaves the earlier
        // tables created and the later ones missing.
        try {
            // Create tables in a given order
            TableUtils.createTableIfNotExists(connectionSource, RefDataTable::class.java)
            TableUtils.createTableIfNotExists(connectionSource, RefDataValue::class.java)
            TableUtils.createTableIfNotExists(connectionSource, RefDataColumn::class.java)
            TableUtils.createTableIfNotExists(connectionSource, DataLog::class.java)

        } catch (e: Exception) {
            Logger.e(TAG, "Error occurred while creating database", e)
        }

    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        Logger.i(TAG, "Updating refdata database")

        try {
            // Going from 1 to 2 creates DataLog, while an oldVersion of 2 or more changes nothing.
            // createIfNotExists keeps this step harmless when the table already exists.
            if (oldVersion < 2) {
                // Create DataLog table
                TableUtils.createTableIfNotExists(connectionSource, DataLog::class.java)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error occurred while creating database: ${e}", e)
        }

    }

    companion object {

        /**
         * Readable from outside but settable only within this class. It is the part of the file
         * name that follows the prefix and the dash.
         */
        var DATABASE_NAME = "holmes-refdata.db"
            private set
        private var DATABASE_VERSION = 2

        private val TAG = RefDataDBHelper::class.java.simpleName

        fun getNewInstance(context: Context, dbPrefix: String): RefDataDBHelper {

            Logger.i(TAG, "Creating database helper, prefix: $dbPrefix")

            //this loads SQLCipher libraries
            SQLiteDatabase.loadLibs(context)
            // The password is read on every call, so every helper for every prefix uses the value
            // DeviceManager returns at that moment.
            return RefDataDBHelper(context, dbPrefix, DeviceManager.getEncryptedDbPassword(context))

        }

    }

}
