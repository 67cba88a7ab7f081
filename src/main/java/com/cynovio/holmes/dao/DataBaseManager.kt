package com.cynovio.holmes.dao

import android.content.Context
import com.cynovio.holmes.commons.data.source.local.DatabaseException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.dao.ormlite.DatabaseHook
import com.cynovio.holmes.dao.ormlite.OrmLiteDatabaseUpgradeHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.sqlcipher.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.support.ConnectionSource
import net.sqlcipher.database.SQLiteDatabase

class DataBaseManager private constructor(
    context: Context,
    dbPrefix: String,
    password: String
) : OrmLiteSqliteOpenHelper(
    context,
    "$dbPrefix-holmes.db",
    DATABASE_VERSION,
    password,
    DatabaseHook
), SqliteOpenHelper {

    /**
     * Set in init before the database is opened, because opening may call onCreate or onUpgrade,
     * which both read this field.
     */
    private val upgradeHelper: DatabaseUpgradeHelper

    init {
        Logger.d(TAG, "Created new database manager, prefix: $dbPrefix")
        upgradeHelper = OrmLiteDatabaseUpgradeHelper(context, this)
        getWritableDatabase(password)
    }

    override fun <T> getDaoFor(clazz: Class<T>): Dao<T, *> {
        return getDao<Dao<T, *>, T>(clazz)
    }

    /**
     * Each call wraps the writable database in a new SqlCipherDatabase, exposing only the Database
     * interface.
     */
    fun getDatabase(): Database {
        val db = getWritableDatabase(password)
        return SqlCipherDatabase(db)
    }

    /**
     * A creation failure is logged and rethrown, so the open fails and no version is recorded
     * for a schema that was not built.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase, connectionSource: ConnectionSource) {
        Logger.i(TAG, "Creating database")
        try {
            upgradeHelper.create(connectionSource)
        } catch (e: DatabaseException) {
            Logger.e(TAG, "Error occurred while creating database ${e.message}", e)
            throw e
        }
    }

    override fun onOpen(db: SQLiteDatabase) {
        // SQLite leaves foreign key checks off per connection, so they are enabled on every open.
        db.execSQL("PRAGMA foreign_keys = ON;")
        db.execSQL("PRAGMA cipher_memory_security = OFF;")
        db.enableWriteAheadLogging()
    }

    /**
     * Upgrade failures are logged and rethrown, and the helper decides how to go from oldVersion to
     * newVersion.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        try {
            upgradeHelper.upgrade(connectionSource, oldVersion, newVersion)
        } catch (e: DatabaseException) {
            Logger.e(TAG, "Error occurred while upgrading database ${e.message}", e)
            throw e
        }
    }

    companion object {
        /**
         * Version handed to the open helper; a stored version lower than this one triggers
         * onUpgrade.
         */
        private const val DATABASE_VERSION = 30111101
        private val TAG = DataBaseManager::class.java.simpleName

        /**
         * The native libraries must be loaded before the constructor runs, because the constructor
         * opens the database.
         */
        fun newInstance(context: Context, dbPrefix: String): DataBaseManager {
            // Load the native SQLCipher libraries.
            SQLiteDatabase.loadLibs(context)
            val password = DeviceManager.getEncryptedDbPassword(context)
            return DataBaseManager(context, dbPrefix, password)
        }
    }
}
