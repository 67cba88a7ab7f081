// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (its native library does not load on the JVM).
// Hands every call on to android.database.sqlite.SQLiteDatabase. NOT ENCRYPTED: data is stored in plain SQLite.
package net.sqlcipher.database

import android.content.Context

class SQLiteDatabase(private val db: android.database.sqlite.SQLiteDatabase) {
    val path: String get() = db.path

    fun execSQL(sql: String) = db.execSQL(sql)

    /** Runs a statement that may return rows (such as a PRAGMA). */
    fun rawExecSQL(sql: String) {
        db.rawQuery(sql, null).use { it.moveToFirst() }
    }

    fun enableWriteAheadLogging(): Boolean = db.enableWriteAheadLogging()

    fun compileStatement(sql: String) = SQLiteStatement(db.compileStatement(sql))

    fun beginTransaction() = db.beginTransaction()

    fun endTransaction() = db.endTransaction()

    fun setTransactionSuccessful() = db.setTransactionSuccessful()

    fun close() = db.close()

    /**
     * Unlike SQLCipher, whose loadLibs loads its native library and whose openDatabase keys the
     * file with the password, these two do nothing toward encryption.
     */
    companion object {
        /** Nothing to load: plain SQLite is built into the platform. */
        @JvmStatic
        fun loadLibs(context: Context) {
        }

        /** The password is ignored: the file is opened as plain SQLite. */
        @JvmStatic
        fun openDatabase(path: String, password: String, factory: android.database.sqlite.SQLiteDatabase.CursorFactory?, flags: Int) =
            SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags))
    }
}
