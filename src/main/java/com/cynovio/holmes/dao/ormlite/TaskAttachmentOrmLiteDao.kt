/*
 * Reads and writes TaskAttachment rows through an ORMLite Dao keyed by Int. save only updates an
 * existing row, so new attachments have to go through create, and the list form of save calls the
 * single save once per item. Rows can be removed by id, by item or as a list, and they can be
 * looked up by the id column or by taskId. callBatchTask lets callers run a group of these calls
 * as one ORMLite batch.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.dao.TaskAttachmentDao
import com.cynovio.holmes.data.source.local.DatabaseLockedException
import com.cynovio.holmes.model.repo.TaskAttachment
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException

class TaskAttachmentOrmLiteDao(
    private val taskAttachmentDao: Dao<TaskAttachment, Int>,
    private val addressDao: AddressDao
) : TaskAttachmentDao {

    override fun get(id: Int): TaskAttachment {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun find(id: Int): TaskAttachment? {
        return taskAttachmentDao.queryForId(id)
    }

    override fun findAll(): List<TaskAttachment> {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun create(item: TaskAttachment) {
        taskAttachmentDao.create(item)
    }

    /**
     * update changes an existing row and does not insert a missing one; an SQLite lock message
     * becomes DatabaseLockedException.
     */
    override fun save(item: TaskAttachment) {
        try {
            taskAttachmentDao.update(item)
        } catch (e: Exception) {
            if (e.message?.contains("database is locked") == true) {
                throw DatabaseLockedException()
            }
            throw e
        }

    }

    override fun delete(id: Int): Int {
        return taskAttachmentDao.deleteById(id)
    }

    /**
     * Reads the whole table and checks membership with the item's equals, then deletes by
     * mobileTaskAttachmentId; returns 0 when the item is not found.
     */
    override fun delete(item: TaskAttachment): Int {
        return if (taskAttachmentDao.queryForAll().contains(item)) {
            taskAttachmentDao.deleteById(item.mobileTaskAttachmentId)
        } else 0
    }

    override fun delete(items: MutableList<TaskAttachment>): Int {
        return taskAttachmentDao.delete(items)
    }

    /**
     * Filters on the id column and returns the first match or null.
     */
    override fun findByWebAttachmentId(id: Int): TaskAttachment? {
        return taskAttachmentDao.queryBuilder().where()
                .eq("id", id).queryForFirst()
    }

    override fun getTaskAttachments(taskId: Int): List<TaskAttachment> {
        return taskAttachmentDao.queryBuilder()
                .where()
                .eq("taskId", taskId)
                .query()
    }

    /**
     * Items are updated one at a time, so the first exception stops the loop after the earlier
     * items were already written.
     */
    override fun save(items: List<TaskAttachment>) {
        for (item: TaskAttachment in items) {
            save(item)
        }
    }

    override fun callBatchTask(batchTasks: () -> Unit) {
        taskAttachmentDao.callBatchTasks(batchTasks)
    }

    companion object {
        private val TAG = TaskAttachmentOrmLiteDao::class.java.simpleName
    }

}
