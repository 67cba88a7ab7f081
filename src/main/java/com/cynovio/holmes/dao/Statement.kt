/*
 * Values are bound by position starting at 1, and the statement runs through execute,
 * executeInsert (returns a Long) or executeUpdateDelete (returns an Int). clearBindings resets the
 * bound values so they can be bound again.
 */
package com.cynovio.holmes.dao

/**
 * A compiled SQL statement of a [Database]; bind indexes start at 1.
 */
interface Statement {
    fun bindBlob(index: Int, value: ByteArray?)
    fun bindDouble(index: Int, value: Double)
    fun bindLong(index: Int, value: Long)
    fun bindNull(index: Int)
    fun bindString(index: Int, value: String?)
    fun clearBindings()
    fun execute()
    fun executeInsert(): Long
    fun executeUpdateDelete(): Int
}
