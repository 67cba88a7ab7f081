/*
 * Stores task status logs in an ORMLite Dao keyed by Int. It finds logs by taskActionId,
 * mobileTaskId or taskId, optionally together with taskStatus. The max-mobileId lookups sort by
 * mobileId descending and take the first row. Deleting by taskActionId reuses the taskActionId
 * lookup and deletes each row. In that path, a "database is locked" error turns into
 * DatabaseLockedException.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.TaskStatusLogDao
import com.cynovio.holmes.data.source.local.DatabaseLockedException
import com.cynovio.holmes.model.repo.TaskStatusLog
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

class TaskStatusLogOrmLiteDao(private val taskStatusLogDao: Dao<TaskStatusLog, Int>) : TaskStatusLogDao {
    /**
     * Any exception whose message contains "database is locked" is replaced by
     * DatabaseLockedException. Every other exception, including one with no message, is rethrown
     * unchanged. Logs deleted before the failure stay deleted.
     */
    @Throws(SQLException::class)
    override fun deleteByTaskActionId(taskActionId: Int) {
        try {
            findAllByTaskActionId(taskActionId).forEach {
                taskStatusLogDao.delete(it)
            }
        } catch (e: Exception) {
            e.message?.takeIf {
                it.contains("database is locked")
            }?.let {
                throw DatabaseLockedException()
            }
            throw e
        }
    }

    @Throws(SQLException::class)
    override fun findAll(): List<TaskStatusLog> {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun findAllByTaskActionId(taskActionId: Int): List<TaskStatusLog> {
        return taskStatusLogDao.queryBuilder().apply {
            where().eq("taskActionId", taskActionId)
        }.query()
    }

    /**
     * Ordering by mobileId descending puts the largest first: for logs with mobileId 3, 7 and 5,
     * the one with 7 is returned. An empty result gives null.
     */
    @Throws(SQLException::class)
    override fun findByMobileTaskIdAndMaxMobileId(mobileTaskId: Int): TaskStatusLog? {
        val log = taskStatusLogDao.queryBuilder().apply {
            where().eq("mobileTaskId", mobileTaskId)
            orderBy("mobileId", false)
        }.query()

        return log?.takeIf { it.size > 0 }?.first()
    }

    /**
     * Both columns must match; queryForFirst returns one matching row or null when none match.
     */
    @Throws(SQLException::class)
    override fun findByMobileTaskIdAndStatus(mobileTaskId: Int, taskStatus: String): TaskStatusLog? {
        return taskStatusLogDao.queryBuilder().apply {
            where()
                .eq("mobileTaskId", mobileTaskId)
                .and()
                .eq("taskStatus", taskStatus)
        }.queryForFirst()
    }

    /**
     * Same rule as the mobileTaskId variant but filtered on taskId: the log with the highest
     * mobileId for that task, or null.
     */
    @Throws(SQLException::class)
    override fun findByTaskIdAndMaxMobileId(taskId: String): TaskStatusLog? {
        val log = taskStatusLogDao.queryBuilder().apply {
            where().eq("taskId", taskId)
            orderBy("mobileId", false)
        }.query()

        return log?.takeIf { it.size > 0 }?.first()
    }

    @Throws(SQLException::class)
    override fun findByTaskIdAndStatus(taskId: String, taskStatus: String): TaskStatusLog? {
        return taskStatusLogDao.queryBuilder().apply {
            where().eq("taskId", taskId).and().eq("taskStatus", taskStatus)
        }.queryForFirst()
    }

    /**
     * Plain insert, while save uses createOrUpdate and so also updates a row whose id already
     * exists.
     */
    @Throws(SQLException::class)
    override fun create(src: TaskStatusLog) {
        taskStatusLogDao.create(src)
    }

    @Throws(SQLException::class)
    override fun find(id: Int): TaskStatusLog {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(id: Int): TaskStatusLog {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(taskStatusLog: TaskStatusLog) {
        taskStatusLogDao.createOrUpdate(taskStatusLog)
    }

    @Throws(SQLException::class)
    override fun delete(src: TaskStatusLog): Int {
        return taskStatusLogDao.delete(src)
    }

    /**
     * Each log is saved separately with no batch, so an exception midway leaves the earlier logs
     * stored.
     */
    @Throws(SQLException::class)
    override fun save(src: List<TaskStatusLog>) {
        src.forEach { t -> save(t) }
    }
}
