/*
 * Adapts an SQLCipher SQLiteDatabase to the Database interface, forwarding transaction calls and
 * wrapping each compiled statement in a SqlCipherStatement.
 */
package com.cynovio.holmes.dao

import net.sqlcipher.database.SQLiteDatabase

class SqlCipherDatabase(val db: SQLiteDatabase) : Database {
    override fun beginTransaction() { db.beginTransaction() }

    override fun compileStatement(script: String): Statement {
        val stmt = db.compileStatement(script)
        return SqlCipherStatement(stmt)
    }

    override fun endTransaction() { db.endTransaction() }

    /**
     * Must be called before endTransaction, otherwise endTransaction rolls the transaction back
     * instead of committing it.
     */
    override fun setTransactionSuccessful() { db.setTransactionSuccessful() }
}
