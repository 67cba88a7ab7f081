/*
 * Stores task snapshots in an ORMLite Dao keyed by Int and finds them by the mobileTaskId column.
 * The latest-snapshot query orders by dateCreated and keeps one row. Deleting by mobileTaskId
 * first queries the matching rows. It then removes each one through the single-entity delete.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.TaskSnapshotDao
import com.cynovio.holmes.data.source.local.entity.TaskSnapshotEntity
import com.j256.ormlite.dao.Dao
import java.sql.SQLException

class TaskSnapshotOrmLiteDao(private val taskSnapshotDao: Dao<TaskSnapshotEntity, Int>) : TaskSnapshotDao {
    /**
     * Delete a list of TaskSnapshotEntity data.
     * @param[entities] the list of TaskSnapshotEntity data to delete
     * @return the list that was passed in for deletion
     */
    override fun deleteAll(entities: List<TaskSnapshotEntity>): List<TaskSnapshotEntity> {
        // The deleted-row count from the Dao is dropped; the caller gets back the same list it
        // passed in.
        return taskSnapshotDao.delete(entities).let { entities }
    }

    override fun findAll(): List<TaskSnapshotEntity> {
        TODO("not implemented")
    }

    override fun findByTaskMobileId(taskMobileId: Int): List<TaskSnapshotEntity> {
        return taskSnapshotDao.queryBuilder().where().eq("mobileTaskId", taskMobileId).query()
    }

    /**
     * Sorted by dateCreated descending and limited to one row, so the newest snapshot comes back.
     * With dates 1, 4 and 2, the row dated 4 is returned; with no rows, null.
     */
    override fun findLatestByTaskMobileId(taskMobileId: Int): TaskSnapshotEntity? {
        val queryBuilder = taskSnapshotDao.queryBuilder().apply {
            where().eq("mobileTaskId", taskMobileId)
            orderBy("dateCreated", false)
            limit(1)
        }
        return queryBuilder.query()?.firstOrNull()
    }

    /**
     * Plain insert, not createOrUpdate.
     */
    override fun create(src: TaskSnapshotEntity) {
        taskSnapshotDao.create(src)
    }

    @Throws(SQLException::class)
    override fun find(id: Int): TaskSnapshotEntity? {
        return taskSnapshotDao.queryForId(id)
    }

    override fun get(id: Int): TaskSnapshotEntity {
        TODO("not implemented")
    }

    override fun save(src: List<TaskSnapshotEntity>) {
        TODO("not implemented")
    }

    /**
     * Rows are deleted one at a time after the query, not by a single delete statement, so a
     * failure midway leaves the earlier deletions in place.
     */
    override fun delete(mobileTaskId: Int?) {
        taskSnapshotDao.queryBuilder().where().eq("mobileTaskId", mobileTaskId)
            .query().forEach { snapshot -> delete(snapshot) }
    }

    override fun save(src: TaskSnapshotEntity) {
        TODO("not implemented")
    }

    override fun delete(src: TaskSnapshotEntity): Int {
        return taskSnapshotDao.delete(src)
    }
}
