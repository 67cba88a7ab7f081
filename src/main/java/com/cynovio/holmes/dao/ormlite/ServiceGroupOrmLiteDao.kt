/*
 * Reads and replaces service groups through an ORMLite Dao keyed by String. Lookups go straight to
 * queryForId and queryForAll. replaceAll deletes every stored group and then writes the given list
 * inside one callBatchTasks call. delete removes a group by its id rather than by the whole
 * object.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.ServiceGroupDao
import com.cynovio.holmes.model.repo.ServiceGroup
import com.j256.ormlite.dao.Dao
import java.sql.SQLException
import java.util.concurrent.Callable
import org.apache.commons.lang3.NotImplementedException

internal class ServiceGroupOrmLiteDao(private val serviceGroupDao: Dao<ServiceGroup, String>) : ServiceGroupDao {

    /**
     * Returns null when no row has the id.
     */
    override fun find(id: String): ServiceGroup? = serviceGroupDao.queryForId(id)

    override fun get(id: String): ServiceGroup {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun save(src: List<ServiceGroup>) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun save(src: ServiceGroup) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun create(src: ServiceGroup) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun findAll(): List<ServiceGroup> {
        return try {
            serviceGroupDao.queryForAll()
        } catch (e: SQLException) {
            throw e
        }
    }

    override fun replaceAll(serviceGroups: List<ServiceGroup>) {
        try {
            // Inside one batch, every row read by findAll is deleted first, and then each given
            // group is created or updated by id. Groups missing from the list are gone afterwards,
            // and an empty list leaves the table empty.
            serviceGroupDao.callBatchTasks(Callable {
                serviceGroupDao.delete(findAll())
                for (serviceGroup in serviceGroups) {
                    serviceGroupDao.createOrUpdate(serviceGroup)
                }
                null
            })
        } catch (e: Exception) {
            // Every failure, even one that is already an SQLException, is wrapped in a new
            // SQLException that keeps the cause.
            throw SQLException(e)
        }
    }

    /**
     * Deletes by id, so the stored row is removed even if the passed object's other fields differ;
     * returns the number of rows deleted.
     */
    override fun delete(src: ServiceGroup): Int = serviceGroupDao.deleteById(src.id)
}
