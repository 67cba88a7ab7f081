/*
 * Minimal database interface: manual transaction control plus compiling SQL statements.
 */
package com.cynovio.holmes.dao

interface Database {
    fun beginTransaction()
    fun compileStatement(sql: String): Statement
    fun endTransaction()
    fun setTransactionSuccessful()
}
