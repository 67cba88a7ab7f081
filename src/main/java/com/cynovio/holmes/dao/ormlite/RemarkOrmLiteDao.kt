/*
 * Implements RemarkDao over an ORMLite Dao keyed by Int. Lookups build query-builder filters on
 * the id and taskId columns, and writes go straight to the ORMLite dao, with the list save looping
 * over the single save. When an update fails with a message that mentions a locked database, it is
 * rethrown as DatabaseLockedException, which keeps that case apart from other errors.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.RemarkDao
import com.cynovio.holmes.data.source.local.DatabaseLockedException
import com.cynovio.holmes.model.repo.Remark
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException

internal class RemarkOrmLiteDao(private val remarkDao: Dao<Remark, Int>) : RemarkDao {

    override fun find(mobileId: Int): Remark {
        throw NotImplementedException("Method not yet implemented")
    }

    /**
     * Filters the id column by the given string and returns the first matching row, or null when
     * no row has that value.
     */
    override fun findByWebRemarkId(webFormId: String): Remark? =
            remarkDao.queryForFirst(remarkDao.queryBuilder().apply { where().eq("id", webFormId) }.prepare())

    override fun findAll(): List<Remark> =
            throw NotImplementedException("Method not yet implemented")

    /**
     * Returns every remark whose taskId column equals the given id, or an empty list when none
     * match.
     */
    override fun findByMobileTaskId(taskId: Int): List<Remark> =
            remarkDao.queryBuilder()
                    .apply { where().eq("taskId", taskId) }
                    .query()

    override fun get(mobileId: Int): Remark {
        throw NotImplementedException("Method not yet implemented")
    }

    /**
     * Each remark goes through the single save, so each is updated rather than created; the first
     * failure stops the loop and leaves the earlier remarks already written.
     */
    override fun save(src: List<Remark>) =
            src.forEach { save(it) }

    override fun create(src: Remark) {
        remarkDao.create(src)
    }

    override fun save(src: Remark) {
        try {
            remarkDao.update(src)
        } catch (e: Exception) {
            // Only the message text decides the mapping, so an exception with a null message is
            // rethrown unchanged.
            if (e.message?.contains("database is locked") == true) throw DatabaseLockedException()
            else throw e
        }
    }

    override fun delete(src: Remark): Int =
            remarkDao.delete(src)
}
