/*
 * Stores and looks up task list display configurations through an ORMLite Dao keyed by String.
 * Lookups by name filter on the name column with a query builder. Single saves go straight to
 * createOrUpdate. The list save calls the single save for each item inside one batch call on the
 * Dao.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.TaskListDisplayConfigDao
import com.cynovio.holmes.model.repo.TaskListDisplayConfig
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

class TaskListDisplayConfigOrmLiteDao(private val dao: Dao<TaskListDisplayConfig, String>) : TaskListDisplayConfigDao {

    override fun findAll(): List<TaskListDisplayConfig> {
        throw NotImplementedException("Method not yet implemented")
    }

    /**
     * Filters on the name column and keeps only the first row returned, so duplicate names yield
     * whichever row the database lists first; no match gives null.
     */
    override fun findByName(name: String): TaskListDisplayConfig? {
        return dao.queryBuilder()
                .where()
                .eq("name", name)
                .query()
                .firstOrNull()
    }

    override fun create(src: TaskListDisplayConfig) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun find(id: String): TaskListDisplayConfig? {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun get(id: String): TaskListDisplayConfig {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun save(src: TaskListDisplayConfig) {
        dao.createOrUpdate(src)
    }

    override fun delete(src: TaskListDisplayConfig): Int {
        throw NotImplementedException("Method not yet implemented")
    }

    /**
     * Each element goes through the single save, so every config is inserted or updated by its id;
     * any exception from the batch is wrapped in an SQLException with the original as its cause.
     */
    override fun save(src: List<TaskListDisplayConfig>) {
        try {
            return dao.callBatchTasks {
                src.forEach { save(it) }
            }
        } catch (e: java.lang.Exception) {
            throw SQLException(e)
        }
    }
}
