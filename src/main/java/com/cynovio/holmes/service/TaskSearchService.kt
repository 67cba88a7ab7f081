/*
 * Looks up tasks through the task and service-type DAOs reached via daoFactory. search finds the
 * service types with a matching name and maps them to their ids. It then loads the tasks for those
 * ids, drops duplicates through a set and orders the rest with TaskNumberComparator. findTasks
 * instead builds a select with TaskQueryBuilder that chains the caller's filter, an unsynced-only
 * condition, a service-group clause from ServiceTypeService and an ordering. SQL errors in the
 * name and id lookups are logged and answered with an empty list or null.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.util.query.TaskQueryBuilder
import java.sql.SQLException
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashSet

class TaskSearchService : HolmesService() {

    private var cachedServiceTypeService: ServiceTypeService? = null

    /**
     * Created on first read and then reused, so findTasks and other callers share one
     * ServiceTypeService per instance.
     */
    val serviceTypeService: ServiceTypeService
        get() {
            if (cachedServiceTypeService == null) {
                cachedServiceTypeService = ServiceTypeService()
            }
            return cachedServiceTypeService as ServiceTypeService
        }

    /**
     * Returns the tasks of every service type found by this name, or an empty list when a DAO or
     * findByName gives null or a SQLException is caught.
     */
    private fun findTaskByServiceTypeName(name: String): List<Task>? {
        try {
            // If daoFactory, the DAO or findByName gives null, the let block is skipped and
            // control falls through to the empty list.
            daoFactory?.getServiceTypeDao()?.findByName(name)?.let { listServiceTypes ->
                val serviceTypeIds: List<String> = CollectionUtil.transform(listServiceTypes,
                    object : Transformer<String, ServiceType> {
                        override fun transform(objectToTransform: ServiceType): String {
                            return objectToTransform.id
                        }
                    })
                return daoFactory?.getTaskDao()?.findByServiceTypeIds(serviceTypeIds)
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error while finding task by service type name.", e)
        }
        return emptyList()
    }

    /**
     * Returns null when daoFactory or its task DAO is missing, when find finds nothing, or after
     * logging a SQLException.
     */
    fun findTaskById(id: Int): Task? {
        try {
            daoFactory?.getTaskDao()?.let { taskDao ->
                return taskDao.find(id)
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Failed task id : $id ", e)
        }
        return null
    }

    /**
     * Filters are applied in order: the caller's filter with no joiner, then AND readyForSync = 0,
     * then AND the service-group clause, then the ORDER BY with no joiner.
     */
    fun findTasks(
        serviceGroupId: String,
        searchFilter: String
    ): List<Task> {
        var taskList: List<Task>?
        val query = TaskQueryBuilder(
            "task", TaskQueryBuilder.StatementType.SelectAll).applyFilter(
            TaskQueryBuilder.NONE,
            searchFilter
        ).applyFilter(
            TaskQueryBuilder.AND,
            "readyForSync = 0"
        ).applyFilter(
            TaskQueryBuilder.AND,
            serviceTypeService.assembleQueryByServiceGroup(
                serviceGroupId
            )
        ).applyFilter(
            TaskQueryBuilder.NONE,
            "ORDER BY priority ASC, dispatchDate DESC"
        ).build()

        taskList = daoFactory?.getTaskDao()?.searchTasks(
            query)

        if (taskList != null) {
            // Copy the result into an ArrayList
            val arrayList: MutableList<Task> = ArrayList(taskList)
            return arrayList
        }

        // Reached when daoFactory, the task DAO or the search result is null.
        return emptyList()
    }

    fun search(query: String): List<Task> {
        val taskByServiceTypeName = findTaskByServiceTypeName(query)

        val unionTasks: MutableSet<Task> = HashSet()
        unionTasks.addAll(taskByServiceTypeName!!)
        val list: MutableList<Task> = ArrayList(unionTasks)

        // The HashSet copy has no defined order, so the result order comes only from this
        // comparator.
        Collections.sort(list, TaskNumberComparator())

        return list
    }

    /**
     * Numeric task numbers sort ascending by value and come before non-numeric ones, and two
     * non-numeric numbers compare equal. Example: "10", "9", "A7" sorts as 9, 10, A7, where string
     * order would put 10 before 9.
     */
    class TaskNumberComparator : Comparator<Task> {
        override fun compare(lhs: Task, rhs: Task): Int {
            // toLongOrNull gives null for text that is not digits or is out of Long range, which
            // sends that task to the non-numeric group.
            val k1: Long? = lhs.taskNumber.toLongOrNull()
            val k2: Long? = rhs.taskNumber.toLongOrNull()

            return if (k1 != null && k2 != null) {
                k1.compareTo(k2)
            } else if (k1 != null) {
                -1
            } else if (k2 != null) {
                1
            } else {
                0
            }
        }
    }

    /* Companion Object */
    companion object {
        private val TAG = TaskSearchService::class.java
            .simpleName
    }
}
