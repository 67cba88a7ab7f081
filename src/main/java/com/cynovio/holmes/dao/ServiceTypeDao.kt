/*
 * Declares the DAO contract for ServiceType records keyed by String ids. On top of DaoTemplate it
 * adds lookups by a set of ids, by service group, by name or by a map of query parameters, plus a
 * bulk replaceAll. Every DaoTemplate member it overrides only delegates to the inherited default
 * and redeclares it with @Throws, so the JVM signature lists SQLException for Java callers.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.ServiceType
import java.sql.SQLException

interface ServiceTypeDao : DaoTemplate<ServiceType, String> {

    /**
     * These query methods return a nullable list, so callers must handle null as well as an empty
     * result.
     */
    @Throws(SQLException::class)
    fun findByIds(ids : Set<String>) : List<ServiceType>?

    fun replaceAll(items : List<ServiceType>)

    @Throws(SQLException::class)
    fun findByServiceGroup(serviceGroup : String) : List<ServiceType>?

    @Throws(SQLException::class)
    fun findByName(name : String) : List<ServiceType>?

    @Throws(SQLException::class)
    fun find(queryParams : Map<String, String>) : List<ServiceType>?

    @Throws(SQLException::class)
    override fun delete(src: List<ServiceType>): Int { return super.delete(src) }

    @Throws(SQLException::class)
    override fun find(id: String) : ServiceType? { return super.find(id) }

    @Throws(SQLException::class)
    override fun findAll(): List<ServiceType> {
        return super.findAll()
    }

    @Throws(SQLException::class)
    override fun create(src: ServiceType) { super.create(src) }

    @Throws(SQLException::class)
    override fun createAll(src: List<ServiceType>) { super.createAll(src) }

    @Throws(SQLException::class)
    override fun save(src: List<ServiceType>) { super.save(src) }

    @Throws(SQLException::class)
    override fun save(src: ServiceType) {
        super.save(src)
    }

    @Throws(SQLException::class)
    override fun delete(src: ServiceType) : Int {
        return super.delete(src)
    }

    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(id : String) : ServiceType {
        return super.get(id)
    }
}
