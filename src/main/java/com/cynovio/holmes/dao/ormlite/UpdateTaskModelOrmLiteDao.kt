/*
 * Reads and writes update-task rows through an OrmLite Dao keyed by Int, with most queries keying
 * on the mobileTaskId column. Query methods either return whole entities or reduce them to their
 * non-null mobileTaskId values. batchExecute lets a caller group several operations into one
 * OrmLite batch. The delete-by-id path looks rows up by mobileTaskId and then removes each one
 * through the single-entity delete.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.UpdateTaskModelDao
import com.cynovio.holmes.data.source.local.entity.UpdateTaskModelEntity
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

/**
 * Implementation of UpdateTaskModelDao with OrmLite.
 *
 *
 * @param updateTaskModelDao Dao of the entity UpdateTaskModelEntity.
 */
class UpdateTaskModelOrmLiteDao(private val updateTaskModelDao: Dao<UpdateTaskModelEntity, Int>) : UpdateTaskModelDao {

    /** @inherit */
    override fun batchExecute(task: () -> Unit) {
        // The lambda runs inside OrmLite's callBatchTasks, which turns off auto-commit (or uses a
        // transaction) while it runs, so writes made through this Dao inside task are grouped
        // together.
        updateTaskModelDao.callBatchTasks(task)
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun findAll() : List<UpdateTaskModelEntity> {
        return updateTaskModelDao.queryForAll()
    }

    /** @inherit */
    override fun findOutgoingTaskIds(): List<Int> {
        // Only the mobileTaskId column is selected, with DISTINCT, so two outgoing rows for task 7
        // yield a single 7, and the other fields of the returned entities are left unset.
        val res = updateTaskModelDao.queryBuilder()
                .distinct()
                .selectColumns("mobileTaskId")
                .where()
                .eq("isTaskOutgoing", true)
                .query()

        return if (res.isNotEmpty()) {
            // Rows whose mobileTaskId is null are skipped rather than failing the !! unwrap.
            res.flatMap { t -> if (t.mobileTaskId != null) listOf(t.mobileTaskId!!) else listOf() }
        } else ArrayList()
    }

    /** @inherit */
    override fun find() : List<Int> {
        val qb = updateTaskModelDao.queryBuilder()
        // Ascending timestamp order puts the oldest update first, and since there is no DISTINCT,
        // a task with three rows appears three times in the result.
        qb.orderBy("timestamp", true)
        val res = qb.query()

        return if (res.isNotEmpty()) {
            res.flatMap { t -> if (t.mobileTaskId != null) listOf(t.mobileTaskId!!) else listOf() }
        } else ArrayList()
    }

    /** @inherit */
    override fun findLatestByTaskMobileId(mobileTaskId: Int): UpdateTaskModelEntity? {
        val qb = updateTaskModelDao.queryBuilder()
        qb.where().eq("mobileTaskId", mobileTaskId)
        // Descending id makes the first row the most recently inserted one for this task.
        qb.orderBy("id", false)
        val res = qb.query()

        // firstOrNull() returns null on an empty list, so a task with no rows yields null here.
        return res?.firstOrNull()
    }

    /** @inherit */
    override fun find(id: Int) : UpdateTaskModelEntity {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    override fun get(id: Int) : UpdateTaskModelEntity {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    override fun save(src: UpdateTaskModelEntity) {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    override fun save(src: List<UpdateTaskModelEntity>) {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    override fun create(src: UpdateTaskModelEntity) {
        updateTaskModelDao.create(src)
    }

    /** @inherit */
    override fun getByEventIdIn(eventIds: List<String>): List<UpdateTaskModelEntity> {
        val res = updateTaskModelDao.queryBuilder()
                .where()
                .`in`("eventId", eventIds)
                .query()

        return res
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun getUpdateTaskModelByMobileId(mobileTaskId: Int): List<UpdateTaskModelEntity> {
        val res = updateTaskModelDao.queryBuilder()
                .where()
                .eq("mobileTaskId", mobileTaskId)
                .query()

        return res
    }

    /** @inherit */
    override fun delete(id: Int?): Int {
        // The id is matched against mobileTaskId, not the entity id, so every row of that task is
        // removed, with one delete call per row.
        val res = updateTaskModelDao.queryBuilder()
                .where()
                .eq("mobileTaskId", id)
                .query()
        for (entity in res) {
            delete(entity)
        }
        return 0
    }

    /** @inherit */
    override fun delete(src: UpdateTaskModelEntity): Int {
        return updateTaskModelDao.delete(src)
    }

    /** @inherit */
    override fun delete(src: List<UpdateTaskModelEntity>): Int {
        return updateTaskModelDao.delete(src)
    }

}
