/*
 * SQLCipher hook that does nothing before keying and hands the opened database to MigrationHook
 * after.
 */
package com.cynovio.holmes.dao.ormlite

import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook

object DatabaseHook: SQLiteDatabaseHook {
    override fun preKey(database: SQLiteDatabase?) {
    }

    override fun postKey(database: SQLiteDatabase?) {
        MigrationHook.postKey(database)
    }

}
