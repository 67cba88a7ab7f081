package com.cynovio.holmes.dao

import java.sql.SQLException
import org.apache.commons.lang3.NotImplementedException as b

/**
 * Each default throws b, so an implementation only has to override the operations it supports.
 */
interface DaoTemplate<T, ID> {

    @Throws(SQLException::class)
    fun create(src: T) {
        throw b("Method not yet implemented")
    }

    @Throws(SQLException::class)
    fun createAll(src: List<out T>) {
        throw b("Method not yet implemented")
    }

    @Throws(SQLException::class)
    fun find(id: ID): T {
        throw b("Method not yet implemented")
    }

    @Throws(SQLException::class)
    fun findAll(): List<T> {
        throw b("Method not yet implemented")
    }

    /**
     * Unlike find, this declares DataNotFoundException, so callers must handle an id that has no
     * row.
     */
    @Throws(SQLException::class, DataNotFoundException::class)
    fun get(id: ID): T {
        throw b("Method not yet implemented")
    }

    @Throws(SQLException::class)
    fun save(src: T) {
        throw b("Method not yet implemented")
    }

    @Throws(SQLException::class)
    fun save(src: List<out T>) {
        throw b("Method not yet implemented")
    }

    /**
     * Returns the count of rows removed.
     */
    @Throws(SQLException::class)
    fun delete(src: T): Int {
        throw b("Method not yet implemented")
    }

    @Throws(SQLException::class)
    fun delete(src: List<out T>): Int {
        throw b("Method not yet implemented")
    }
}
