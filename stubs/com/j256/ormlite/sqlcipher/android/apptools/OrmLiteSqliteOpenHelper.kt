// Stand-in for the ORMLite fork for SQLCipher (com.j256.ormlite.sqlcipher.android.apptools.OrmLiteSqliteOpenHelper).
// Hands on to ormlite-android's OrmLiteSqliteOpenHelper over android.database.sqlite, so data is really stored,
// but NOT ENCRYPTED: the password is ignored. The hook runs (preKey, postKey) each time the database opens.
package com.j256.ormlite.sqlcipher.android.apptools

import android.content.Context
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao
import com.j256.ormlite.support.ConnectionSource
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook

abstract class OrmLiteSqliteOpenHelper(
    context: Context,
    databaseName: String?,
    databaseVersion: Int,
    protected val password: String,
    private val hook: SQLiteDatabaseHook?
) {
    private val helper = object : com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper(context, databaseName, null, databaseVersion) {
        override fun onConfigure(db: android.database.sqlite.SQLiteDatabase) {
            val database = SQLiteDatabase(db)
            // Both hooks run back to back in onConfigure, which Android calls before onCreate,
            // onUpgrade and onOpen, with no key step between them; SQLCipher instead runs preKey
            // before the key is applied and postKey after it.
            hook?.preKey(database)
            hook?.postKey(database)
        }

        override fun onCreate(db: android.database.sqlite.SQLiteDatabase, cs: ConnectionSource) =
            this@OrmLiteSqliteOpenHelper.onCreate(SQLiteDatabase(db), cs)

        override fun onUpgrade(db: android.database.sqlite.SQLiteDatabase, cs: ConnectionSource, oldVersion: Int, newVersion: Int) =
            this@OrmLiteSqliteOpenHelper.onUpgrade(SQLiteDatabase(db), cs, oldVersion, newVersion)

        override fun onOpen(db: android.database.sqlite.SQLiteDatabase) =
            this@OrmLiteSqliteOpenHelper.onOpen(SQLiteDatabase(db))
    }

    val connectionSource: ConnectionSource get() = helper.connectionSource

    val isOpen: Boolean get() = helper.isOpen

    abstract fun onCreate(database: SQLiteDatabase, connectionSource: ConnectionSource)

    abstract fun onUpgrade(database: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int)

    open fun onOpen(db: SQLiteDatabase) {
    }

    fun getWritableDatabase(password: String): SQLiteDatabase = SQLiteDatabase(helper.writableDatabase)

    fun <D : Dao<T, *>, T> getDao(clazz: Class<T>): D = helper.getDao(clazz)

    fun <D : RuntimeExceptionDao<T, *>, T> getRuntimeExceptionDao(clazz: Class<T>): D = helper.getRuntimeExceptionDao(clazz)

    open fun close() = helper.close()
}
