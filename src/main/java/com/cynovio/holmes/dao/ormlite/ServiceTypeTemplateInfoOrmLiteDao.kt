/*
 * Stores ServiceTypeTemplateInfo rows through an ORMLite Dao keyed by Int, where a row links a
 * service type to a template. save first calls findByServiceTypeTemplateInfo and writes only when
 * no row with the same service type id and template id exists. deleteByServiceTypeId reuses
 * findByServiceTypeId to load the matching rows and then removes them one at a time.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.ServiceTypeTemplateInfoDao
import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException

class ServiceTypeTemplateInfoOrmLiteDao(
    private val serviceTypeTemplateInfoDao: Dao<ServiceTypeTemplateInfo, Int>
) : ServiceTypeTemplateInfoDao {

    override fun get(id: Int): ServiceTypeTemplateInfo {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun find(id: Int): ServiceTypeTemplateInfo? {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun findAll(): List<ServiceTypeTemplateInfo> {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun create(item: ServiceTypeTemplateInfo) {
        throw NotImplementedException("Method not yet implemented")
    }

    /**
     * A match on the service type id and template id pair makes this a no-op, so saving the same
     * pairing twice leaves one row; otherwise createOrUpdate inserts or updates by the item's id.
     */
    override fun save(item: ServiceTypeTemplateInfo) {
        if (findByServiceTypeTemplateInfo(item) == null) {
            serviceTypeTemplateInfoDao.createOrUpdate(item)
        }
    }

    override fun delete(item: ServiceTypeTemplateInfo): Int {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun findByServiceTypeId(serviceTypeId: String): List<ServiceTypeTemplateInfo> {
        return serviceTypeTemplateInfoDao.queryBuilder()
                .where()
                .eq("serviceTypeId", serviceTypeId)
                .query()
    }

    /**
     * Each row is deleted by its own Dao call, so a failure partway leaves the earlier rows
     * already removed.
     */
    override fun deleteByServiceTypeId(serviceTypeId: String) {
        val list = findByServiceTypeId(serviceTypeId)

        for (serviceTypeTemplateInfo: ServiceTypeTemplateInfo in list) {
            serviceTypeTemplateInfoDao.delete(serviceTypeTemplateInfo)
        }
    }

    /**
     * serviceType must be non-null or the !! throws NullPointerException, while the template id is
     * passed as-is and may be null; queryForFirst gives the first matching row or null.
     */
    override fun findByServiceTypeTemplateInfo(item: ServiceTypeTemplateInfo): ServiceTypeTemplateInfo? {
        return serviceTypeTemplateInfoDao.queryBuilder()
                .where()
                .eq("serviceTypeId", item.serviceType!!.id)
                .and()
                .eq("templateInfoId", item.template?.id)
                .queryForFirst()
    }

    override fun save(item: List<ServiceTypeTemplateInfo>) {
        throw NotImplementedException("Method not yet implemented")
    }
}
