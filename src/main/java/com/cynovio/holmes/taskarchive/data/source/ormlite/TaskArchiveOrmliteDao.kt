/*
 * Implements TaskArchiveDao by passing each call straight to an ORMLite Dao keyed by Int. Only
 * createAll adds any logic: it wraps its inserts in a single callBatchTasks call.
 */
package com.cynovio.holmes.taskarchive.data.source.ormlite

import com.cynovio.holmes.taskarchive.data.model.TaskArchiveEntity
import com.cynovio.holmes.taskarchive.data.source.TaskArchiveDao
import com.j256.ormlite.dao.Dao

class TaskArchiveOrmliteDao(private val dao:Dao<TaskArchiveEntity, Int>): TaskArchiveDao {



    override fun createAll(src: List<TaskArchiveEntity>) {
        // All creates run inside one callBatchTasks call, so ORMLite can group them instead of
        // handling each insert separately.
        dao.callBatchTasks{
            src.forEach { dao.create(it) }
        }
    }


    override fun deleteAll(entities: List<TaskArchiveEntity>) {
        dao.delete(entities)
    }


    override fun findAll(): List<TaskArchiveEntity> = dao.queryForAll()


    override fun create(entity: TaskArchiveEntity) {
        dao.create(entity)
    }


    /**
     * Returns the row count ORMLite reports as deleted.
     */
    override fun delete(entity: TaskArchiveEntity): Int {
        return dao.delete(entity)
    }
}
