/*
 * Reads and writes task statuses through the task status DAO, with an optional in-memory cache of
 * lookups by label. The cache is off until useCache() installs an empty map. After that,
 * findByLabel serves labels it has already loaded and stores each new database hit. Only found
 * statuses are cached, so missing labels reach the database every time. Read errors are logged and
 * turned into null or an empty list, while replaceAll lets SQLException reach the caller.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.TaskStatus
import java.sql.SQLException
import java.util.HashMap

class TaskStatusService : HolmesService() {
    /**
     * Null means caching is off; useCache() replaces it with a fresh empty map, dropping earlier
     * entries.
     */
    private var cacheByLabel: MutableMap<String, TaskStatus>? = null

    /**
     * Null or empty labels return null without a query.
     */
    private fun findByLabelFromDb(label: String?): TaskStatus? {
        if (label == null || label.isEmpty()) {
            return null
        }

        val dao: TaskStatus?
        try {
            dao = daoFactory?.getTaskStatusDao()?.findByLabel(label)
        } catch (e: SQLException) {
            Logger.e(TAG, "Error querying task status with label $label ", e)
            return null
        }

        return dao
    }

    private fun isCacheByLabelEnabled(): Boolean {
        return cacheByLabel != null
    }

    /**
     * Returns the DAO's list, an empty list after a SQLException, and null when daoFactory, the
     * DAO or its result is null.
     */
    fun findAll(): List<TaskStatus>? {
        try {
            daoFactory?.getTaskStatusDao()?.findAll()?.let {
                return it
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error querying all task status.", e)
            return emptyList()
        }
        return null
    }

    /**
     * Example: after useCache(), the first findByLabel("Open") queries the database and stores the
     * result, and a second call with "Open" returns the stored object without a query.
     */
    fun findByLabel(label: String?): TaskStatus? {
        val status: TaskStatus? =
            if (isCacheByLabelEnabled()) cacheByLabel!![label] else null
        if (status != null) {
            return status
        }

        val report = findByLabelFromDb(label)

        // Store this into the cache
        if (isCacheByLabelEnabled() && label != null && report != null) {
            cacheByLabel?.put(label, report)
        }

        return report
    }

    /**
     * Override the entire TaskStatus object for each register from the incoming list
     *
     * @param reportingStatus the list of task statuses to be stored
     * @throws SQLException exception thrown by the database
     */
    @Throws(SQLException::class)
    fun replaceAll(
        reportingStatus: List<TaskStatus>?
    ) {
        if (reportingStatus != null) {
            daoFactory?.getTaskStatusDao()?.replaceAll(reportingStatus)
        }
    }

    /**
     * Returns this so it can be chained, as in TaskStatusService().useCache().findByLabel(label).
     */
    fun useCache(): TaskStatusService {
        cacheByLabel = HashMap()
        return this
    }

    /* Companion Object */
    companion object {
        private val TAG = TaskStatusService::class.java
            .simpleName
    }
}
