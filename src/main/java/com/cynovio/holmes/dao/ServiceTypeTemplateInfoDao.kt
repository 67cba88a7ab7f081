/*
 * Declares the DAO contract for ServiceTypeTemplateInfo records keyed by Int ids and looked up by
 * a String service type id. The DaoTemplate overrides only delegate to the inherited defaults,
 * with @Throws added for Java callers. The three lookups and the delete by service type id are
 * left to implementations.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import java.sql.SQLException

interface ServiceTypeTemplateInfoDao : DaoTemplate<ServiceTypeTemplateInfo, Int> {

    @Throws(SQLException::class)
    override fun findAll(): List<ServiceTypeTemplateInfo> {
        return super.findAll()
    }

    @Throws(SQLException::class)
    override fun create(src: ServiceTypeTemplateInfo) {
        super.create(src)
    }

    @Throws(SQLException::class)
    override fun createAll(src: List<ServiceTypeTemplateInfo>) {
        super.createAll(src)
    }

    @Throws(SQLException::class)
    override fun save(src: ServiceTypeTemplateInfo) {
        super.save(src)
    }

    @Throws(SQLException::class)
    override fun delete(src: ServiceTypeTemplateInfo) : Int {
        return super.delete(src)
    }

    @Throws(SQLException::class)
    override fun save(src: List<ServiceTypeTemplateInfo>) {
        super.save(src)
    }

    @Throws(SQLException::class)
    override fun delete(src: List<ServiceTypeTemplateInfo>) : Int {
        return super.delete(src)
    }

    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(id : Int): ServiceTypeTemplateInfo {
        return super.get(id)
    }

    @Throws(SQLException::class)
    override fun find(id: Int) : ServiceTypeTemplateInfo? {
        return super.find(id)
    }


    /**
     * Returns a non-null list, unlike the nullable query results in ServiceTypeDao; the String
     * parameter has the same type as ServiceTypeDao's key.
     */
    @Throws(SQLException::class)
    fun findByServiceTypeId(serviceTypeId : String) : List<ServiceTypeTemplateInfo>

    /**
     * Takes a whole ServiceTypeTemplateInfo as the search value rather than an id, and its result
     * is nullable.
     */
    @Throws(SQLException::class)
    fun findByServiceTypeTemplateInfo(sti : ServiceTypeTemplateInfo) : ServiceTypeTemplateInfo?

    @Throws(SQLException::class)
    fun deleteByServiceTypeId(serviceTypeId: String)
}
