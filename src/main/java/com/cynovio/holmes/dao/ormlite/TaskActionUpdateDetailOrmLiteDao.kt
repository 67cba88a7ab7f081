/*
 * Persists TaskActionUpdateDetail rows along with their status logs, and links each detail to its
 * Task through TaskDao. save writes the status logs before the detail row, and the list form runs
 * those per-item saves inside one callBatchTasks call. Each delete path first looks up the stored
 * detail, clears its statusLogs collection when it is not empty, and only then deletes the row,
 * returning 0 when nothing matched. getTaskActionUpdateDetailWithTask runs a Where the caller
 * built and fills each result's task from its correlationId or web taskId.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.dao.TaskActionUpdateDetailDao
import com.cynovio.holmes.dao.TaskDao
import com.cynovio.holmes.dao.TaskStatusLogDao
import com.cynovio.holmes.data.source.local.DatabaseLockedException
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.Where
import java.sql.SQLException

class TaskActionUpdateDetailOrmLiteDao(
    private val taskActionUpdateDetailDao: Dao<TaskActionUpdateDetail, Int>,
    private val taskDao: TaskDao,
    private val taskStatusLogDao: TaskStatusLogDao
) : TaskActionUpdateDetailDao {
    private val TAG = TaskActionUpdateDetailOrmLiteDao::class.java.simpleName

    /**
     * Status logs are copied into a new ArrayList and saved before createOrUpdate writes the
     * detail row.
     */
    override fun save(item: TaskActionUpdateDetail) {
        val statusLogs = item.statusLogs
        if (statusLogs != null) {
            taskStatusLogDao.save(ArrayList(statusLogs))
        }
        taskActionUpdateDetailDao.createOrUpdate(item)
    }

    override fun get(id: Int): TaskActionUpdateDetail {
        return taskActionUpdateDetailDao.queryForId(id)
    }

    override fun find(id: Int): TaskActionUpdateDetail? {
        return taskActionUpdateDetailDao.queryForId(id)
    }

    override fun findAll(): MutableList<TaskActionUpdateDetail> {
        return taskActionUpdateDetailDao.queryForAll()
    }

    override fun create(item: TaskActionUpdateDetail) {
        taskActionUpdateDetailDao.create(item)
    }

    /**
     * The lookup uses item.mobileId, so the stored copy is deleted rather than the passed
     * instance; the result is the Dao's delete count, or 0 when no row has that id.
     */
    override fun delete(item: TaskActionUpdateDetail): Int {
        return try {
            val detail = find(item.mobileId)
            if (detail != null) {
                CollectionUtil.clearIfNotEmpty(detail.statusLogs)
                taskActionUpdateDetailDao.delete(detail)
            } else 0
        } catch (e: Exception) {
            // An SQLite "database is locked" message is turned into DatabaseLockedException, and
            // every other exception is rethrown unchanged.
            if (e.message?.contains("database is locked") == true) {
                throw DatabaseLockedException()
            }
            throw e
        }
    }

    /**
     * Only the first matching row is returned, so when several rows share a taskId the caller gets
     * one of them.
     */
    override fun findByWebTaskId(taskId: String): TaskActionUpdateDetail? {
        return taskActionUpdateDetailDao.queryBuilder().where().eq("taskId", taskId).queryForFirst()
    }

    override fun findByWebTaskId(taskId: String, action: String): TaskActionUpdateDetail? {
        return taskActionUpdateDetailDao.queryBuilder().where()
                .eq("taskId", taskId).and()
                .eq("action", action).queryForFirst()
    }

    override fun findAll(isPending: Boolean): MutableList<TaskActionUpdateDetail> {
        return taskActionUpdateDetailDao.queryBuilder().where().eq("isPending", isPending).query()
    }

    /**
     * Only the first row matching the web taskId is removed, even if more rows share it.
     */
    override fun deleteByTaskId(taskId: String): Int {
        val detail = findByWebTaskId(taskId)
        if (detail != null) {
            CollectionUtil.clearIfNotEmpty(detail.statusLogs)
            return taskActionUpdateDetailDao.delete(detail)
        }
        return 0
    }

    override fun deleteById(id: Int) {
        val detail = find(id)
        if (detail != null) {
            CollectionUtil.clearIfNotEmpty(detail.statusLogs)
            taskActionUpdateDetailDao.deleteById(id)
        }
    }

    /**
     * Counts pending details that are tied to a local task, meaning their taskMobileId column is
     * not null.
     */
    override fun countAllPendingWithTask(): Long {
        return taskActionUpdateDetailDao.queryBuilder()
                .where()
                .isNotNull("taskMobileId").and()
                .eq("isPending", true).countOf()
    }

    override fun findByTaskMobileId(id: Int): TaskActionUpdateDetail? {
        return taskActionUpdateDetailDao.queryBuilder().where().eq("taskMobileId", id).queryForFirst()
    }

    override fun findByTaskMobileId(id: Int, action: String): TaskActionUpdateDetail? {
        return taskActionUpdateDetailDao.queryBuilder().where()
                .eq("taskMobileId", id).and()
                .eq("action", action).queryForFirst()
    }

    /**
     * A null id throws NullPointerException at the !! before any query runs.
     */
    override fun deleteByMobileTaskId(id: Int?): Int {
        val detail = findByTaskMobileId(id!!)
        if (detail != null) {
            CollectionUtil.clearIfNotEmpty(detail.statusLogs)
            return taskActionUpdateDetailDao.delete(detail)
        }
        return 0
    }

    /**
     * Every item goes through the single-item save inside one batch, and any failure is rethrown
     * as SQLException carrying only the original message.
     */
    @Throws(SQLException::class)
    override fun save(items: List<TaskActionUpdateDetail>) {
        try {
            taskActionUpdateDetailDao.callBatchTasks { //Do Batch Operations
                for (item in items) {
                    save(item)
                }
            }
        } catch (e: Exception) {
            throw SQLException(e.message)
        }

    }

    override fun findAll(isOnline: Boolean, isPending: Boolean): List<TaskActionUpdateDetail> {
        return taskActionUpdateDetailDao.queryBuilder()
                .where()
                .eq("isOnline", isOnline).and()
                .eq("isPending", isPending)
                .query()
    }

    /**
     * Each result's task field is overwritten, and it is set to null when no task can be resolved.
     */
    override fun getTaskActionUpdateDetailWithTask(where: Where<TaskActionUpdateDetail, Int>): List<TaskActionUpdateDetail> {
        val taskActionUpdateDetails = where.query()

        for (detail in taskActionUpdateDetails) {
            val correlationId = detail.correlationId

            // With no correlationId, the web taskId must be non-null or the !! throws; for
            // example, correlationId "42-abc" splits to ["42","abc"] and loads local task 42.
            val task = if (correlationId.isNullOrEmpty()) {
                taskDao.findByWebTaskId(detail.taskId!!)
            } else {
                // dropLastWhile removes trailing empty parts, so "-" splits to ["",""], leaves an
                // empty list and reaches the logged error branch; a non-numeric first part makes
                // Integer.valueOf throw NumberFormatException.
                val idStr = correlationId.split("-".toRegex()).dropLastWhile { it.isEmpty() }
                if (idStr.isNotEmpty()) {
                    val taskId = Integer.valueOf(idStr[0])
                    taskDao.find(taskId!!)
                } else {
                    Logger.e(TAG, "Cannot retrieve task because of malformed correlationId")
                    null
                }
            }
            detail.task = task
        }
        return taskActionUpdateDetails
    }

    /**
     * Callers can group several Dao operations into one ORMLite batch through this method.
     */
    override fun callBatchTask(batchTasks: () -> Unit) {
        taskActionUpdateDetailDao.callBatchTasks(batchTasks)
    }
}
