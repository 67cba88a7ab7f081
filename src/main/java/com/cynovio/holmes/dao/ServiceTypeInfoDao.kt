/*
 * Declares the DAO contract for ServiceTypeInfo records keyed by Int ids, with no queries beyond
 * DaoTemplate's. Each override calls the inherited default unchanged and puts @Throws on the JVM
 * signature, so Java callers see SQLException as a checked exception.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.ServiceTypeInfo
import java.sql.SQLException

interface ServiceTypeInfoDao : DaoTemplate<ServiceTypeInfo, Int> {

    @Throws(SQLException::class)
    override fun findAll(): List<ServiceTypeInfo> {
        return super.findAll()
    }

    @Throws(SQLException::class)
    override fun create(src: ServiceTypeInfo) {
        super.create(src)
    }

    @Throws(SQLException::class)
    override fun createAll(src: List<ServiceTypeInfo>) {
        super.createAll(src)
    }

    @Throws(SQLException::class)
    override fun save(src: ServiceTypeInfo) {
        super.save(src)
    }

    @Throws(SQLException::class)
    override fun delete(src: ServiceTypeInfo) : Int {
        return super.delete(src)
    }

    @Throws(SQLException::class)
    override fun save(src: List<ServiceTypeInfo>) {
        super.save(src)
    }

    @Throws(SQLException::class)
    override fun delete(src: List<ServiceTypeInfo>) : Int {
        return super.delete(src)
    }

    /**
     * get returns a non-null ServiceTypeInfo and also declares DataNotFoundException, whereas find
     * for the same id returns a nullable result.
     */
    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(id : Int): ServiceTypeInfo {
        return super.get(id)
    }

    @Throws(SQLException::class)
    override fun find(id: Int) : ServiceTypeInfo? {
        return super.find(id)
    }
}
