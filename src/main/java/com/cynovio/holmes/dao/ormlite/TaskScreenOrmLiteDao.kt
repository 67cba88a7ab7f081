/*
 * Reads and writes task screens through an ORMLite Dao keyed by String. Reads come from id, url or
 * a filter on the assigned column, and return null when nothing matches. Both write paths call
 * objectToString on each screen before createOrUpdate. They log and swallow failures instead of
 * passing them to the caller. replaceAll clears the table and refills it from the given list
 * within a single callBatchTasks call.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.TaskScreenDao
import com.cynovio.holmes.model.repo.TaskScreen
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException
import java.util.concurrent.Callable

class TaskScreenOrmLiteDao(private val taskScreenDao: Dao<TaskScreen, String>) : TaskScreenDao {
    @Throws(SQLException::class)
    override fun create(src: TaskScreen) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun find(id: String): TaskScreen? {
        return taskScreenDao.queryForId(id)
    }

    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(id: String): TaskScreen {
        throw NotImplementedException("Method not yet implemented")
    }

    /**
     * A failure in objectToString skips the write; either failure is only logged, so callers
     * cannot tell whether the screen was stored.
     */
    override fun save(src: TaskScreen) {
        try {
            src.objectToString()
            taskScreenDao.createOrUpdate(src)
        } catch (e: Exception) {
            Logger.e(TAG, "Error occurred while saving task screen", e)
        }
    }

    @Throws(SQLException::class)
    override fun delete(taskScreen: TaskScreen): Int {
        return taskScreenDao.delete(taskScreen)
    }

    @Throws(SQLException::class)
    override fun save(src: List<TaskScreen>) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun findAll(): List<TaskScreen> {
        return taskScreenDao.queryForAll()
    }

    /**
     * Matches rows whose assignedString column is anything other than the literal text "[]"; the
     * first such row is returned, or null when every row holds "[]".
     */
    @Throws(SQLException::class)
    override fun findAssignedTaskScreenPermission(): TaskScreen? {
        val notEqQuery = taskScreenDao.queryBuilder().apply {
            where().not().eq("assignedString", "[]")
        }

        // The emptiness check keeps first() from throwing on an empty result.
        return notEqQuery.query()?.takeIf { it.isNullOrEmpty().not() }?.first()
    }

    @Throws(SQLException::class)
    override fun findByUrl(url: String): TaskScreen? {
        // queryForFirst gives null when no row has this url.
        return taskScreenDao.queryBuilder().apply {
            where().eq("url", url)
        }.queryForFirst()
    }

    /**
     * All rows are deleted before the new list is written, so the table ends up holding exactly
     * the given screens; with 3 stored and 2 passed in, 2 remain. Errors are logged, not thrown.
     */
    override fun replaceAll(taskScreenList: List<TaskScreen>) {
        try {
            taskScreenDao.callBatchTasks(Callable<Void?> {
                taskScreenDao.queryForAll().forEach { taskScreenDao.delete(it) }
                taskScreenList.forEach { screen ->
                    screen.objectToString()
                    taskScreenDao.createOrUpdate(screen)
                }
                null
            })
        } catch (e: Exception) {
            Logger.e(TAG, "Error occurred while saving task screen", e)
        }
    }

    companion object {
        /**
         * Tag passed to Logger.e, built from the interface's simple name.
         */
        val TAG = TaskScreenDao::class.java.simpleName
    }
}
