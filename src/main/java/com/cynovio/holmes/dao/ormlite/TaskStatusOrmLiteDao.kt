/*
 * Gives access to task statuses in an ORMLite Dao keyed by String. It can list every status, find
 * one by label, and replace the whole set. replaceAll deletes every row returned by findAll and
 * then writes the new list with createOrUpdate, all inside one callBatchTasks call. Any failure
 * there surfaces as an SQLException.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.TaskStatusDao
import com.cynovio.holmes.model.repo.TaskStatus
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException
import java.util.concurrent.Callable

/**
 * [TaskStatusDao] implementation that uses [Dao].
 *
 * @constructor Creates an instance of [TaskStatusOrmLiteDao].
 * @param[taskStatusesDao] The [Dao] which is the task statuses repository.
 */
class TaskStatusOrmLiteDao(private val taskStatusesDao: Dao<TaskStatus, String>) : TaskStatusDao {

    @Throws(SQLException::class)
    override fun findAll(): List<TaskStatus> = taskStatusesDao.queryForAll()

    /**
     * A null label returns null at once without touching the database. Otherwise the first row
     * whose label column equals it is returned, or null.
     */
    @Throws(SQLException::class)
    override fun findByLabel(label: String?): TaskStatus? = label?.let {
        taskStatusesDao.queryBuilder().apply {
            where().eq("label", it)
        }.queryForFirst()
    }

    /**
     * Replace all task statuses in the persistent [Dao] with [taskStatusList].
     * @param[taskStatusList] the data to insert.
     */
    @Throws(SQLException::class)
    override fun replaceAll(taskStatusList: List<TaskStatus>) {
            // Deletion happens before insertion, so after success the table holds exactly
            // taskStatusList; an entry whose id matched an old row is written again after that row
            // was removed.
            try {
                taskStatusesDao.callBatchTasks(Callable<Void?> {
                    findAll().forEach { taskStatusesDao.delete(it) }
                    taskStatusList.forEach { taskStatusesDao.createOrUpdate(it) }
                    null
                })
            } catch (e: Exception) {
                // Only the message is carried over; the original exception is not attached as the
                // cause.
                throw SQLException(e.message)
            }
    }

    @Throws(SQLException::class)
    override fun create(src: TaskStatus) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun find(id: String): TaskStatus? {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(id: String): TaskStatus {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: TaskStatus) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun delete(src: TaskStatus): Int {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: List<TaskStatus>) {
        throw NotImplementedException("Method not yet implemented")
    }

    companion object {
        val TAG = TaskStatusDao::class.java.simpleName
    }
}
