/*
 * Replaces the whole set of service type infos in one batch, working with the service group,
 * service type and task screen DAOs. The list save clears every service group and task screen,
 * then saves each info's service type and task screen. It inserts infos that are not already
 * stored and deletes stored infos that are absent from the new list. Any error raised inside the
 * batch is wrapped in an SQLException.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.ServiceGroupDao
import com.cynovio.holmes.dao.ServiceTypeDao
import com.cynovio.holmes.dao.ServiceTypeInfoDao
import com.cynovio.holmes.dao.TaskScreenDao
import com.cynovio.holmes.model.repo.ServiceTypeInfo
import com.j256.ormlite.dao.Dao
import java.sql.SQLException
import java.util.concurrent.Callable
import org.apache.commons.lang3.NotImplementedException

internal class ServiceTypeInfoOrmLiteDao(
    private val serviceTypeInfoDao: Dao<ServiceTypeInfo, Int>,
    private val serviceTypeDao: ServiceTypeDao,
    private val taskScreenDao: TaskScreenDao,
    private val serviceGroupDao: ServiceGroupDao
) : ServiceTypeInfoDao {

    override fun find(id: Int): ServiceTypeInfo {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun get(id: Int): ServiceTypeInfo {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun save(src: List<ServiceTypeInfo>) {
        try {
            serviceTypeInfoDao.callBatchTasks(Callable {
                // Snapshot of the stored infos. Entries matched below are removed from it, so what
                // remains at the end is the set to delete.
                val oldInfos = serviceTypeInfoDao.queryForAll()
                val groups = serviceGroupDao.findAll()
                // Every service group is deleted here, and this method re-creates none of them.
                for (group in groups) {
                    serviceGroupDao.delete(group)
                }

                // Every stored task screen is deleted before the loop, so only the screens carried
                // by the new infos are saved back.
                val screens = taskScreenDao.findAll()
                for (screen in screens) {
                    taskScreenDao.delete(screen)
                }
                for (info in src) {
                    if (info.serviceType != null) {
                        serviceTypeDao.save(info.serviceType!!)
                    }
                    if (info.taskScreen != null) {
                        taskScreenDao.save(info.taskScreen!!)
                    }
                    // Matching uses equals on ServiceTypeInfo, and a matched info is not written
                    // again. For example, with A and B stored and a src of B and C, B is dropped
                    // from oldInfos, C is created, and A is deleted at the end.
                    if (oldInfos.contains(info)) {
                        oldInfos.remove(info)
                    } else {
                        serviceTypeInfoDao.create(info)
                    }
                }
                serviceTypeInfoDao.delete(oldInfos)
                null
            })
        } catch (e: Exception) {
            throw SQLException(e)
        }
    }

    override fun findAll(): List<ServiceTypeInfo> {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun delete(src: ServiceTypeInfo): Int {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun save(src: ServiceTypeInfo) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun create(src: ServiceTypeInfo) {
        throw NotImplementedException("Method not yet implemented")
    }

}
