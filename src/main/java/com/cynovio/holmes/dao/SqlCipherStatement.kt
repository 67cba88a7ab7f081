/*
 * Adapts an SQLCipher SQLiteStatement to the Statement interface, forwarding each bind and execute
 * call unchanged to the wrapped statement.
 */
package com.cynovio.holmes.dao

import net.sqlcipher.database.SQLiteStatement

class SqlCipherStatement(val stmt: SQLiteStatement) : Statement {
    /**
     * Bind indexes are 1-based, as in SQLite, and bound values stay in place across executions
     * until clearBindings is called.
     */
    override fun bindBlob(index: Int, value: ByteArray?) { stmt.bindBlob(index, value)  }

    override fun bindDouble(index: Int, value: Double) { stmt.bindDouble(index, value) }

    override fun bindLong(index: Int, value: Long) { stmt.bindLong(index, value) }

    override fun bindNull(index: Int) { stmt.bindNull(index) }

    override fun bindString(index: Int, value: String?) { stmt.bindString(index, value) }

    override fun clearBindings() { stmt.clearBindings() }

    override fun execute() { stmt.execute() }

    /**
     * Returns the row ID of the inserted row, or -1 if the insert failed.
     */
    override fun executeInsert(): Long {
        return stmt.executeInsert()
    }

    override fun executeUpdateDelete(): Int {
        return stmt.executeUpdateDelete()
    }

}
