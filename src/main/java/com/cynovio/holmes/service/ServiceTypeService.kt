/*
 * Reads service types by group or id, builds an SQL IN clause for a service group, and replaces
 * the stored service types with a new list. The ServiceTypeDao and TaskDeleteService fields are
 * created on first access and then reused. replaceAll first finds the ids that are stored but
 * absent from the new list, deletes their tasks through TaskDeleteService, and only then saves the
 * new list.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.ServiceTypeDao
import com.cynovio.holmes.model.repo.ServiceType

import java.sql.SQLException

class ServiceTypeService : HolmesService() {

    private var serviceTypeDao: ServiceTypeDao? = null
        get() {
            if (field == null) {
                field = daoFactory?.getServiceTypeDao()
            }
            return field!!
        }

    private var taskDeleteService: TaskDeleteService? = null
        get() {
            if (field == null) {
                field = TaskDeleteService()
            }
            return field as TaskDeleteService
        }

    /**
     * Ids "a" and "b" become "'a','b',", then, without the trailing comma, "serviceTypeId IN
     * ('a','b')". With no service types the result is "serviceTypeId IN ()".
     */
    fun assembleQueryByServiceGroup(serviceGroupId: String): String {
        var serviceTypes: List<ServiceType>? = null
        val queryServiceTypes = StringBuilder()

        try {
            val daoFactory = daoFactory
            val serviceTypeDao = daoFactory?.getServiceTypeDao()
            serviceTypes = serviceTypeDao?.findByServiceGroup(serviceGroupId)

            if (serviceTypes != null) {
                for (serviceType in serviceTypes) {
                    queryServiceTypes.append("'").append(serviceType.id).append("'").append(",")
                }
            }
            // drop the trailing comma
            if (queryServiceTypes.isNotEmpty()) {
                queryServiceTypes.deleteCharAt(queryServiceTypes.length - 1)
            }

        } catch (exception: SQLException) {
            Logger.e(TAG, "Error during assembly of query.", exception)
        }

        // Runs even after a SQLException, so it wraps whatever ids were appended before the
        // failure.
        queryServiceTypes.insert(0, "serviceTypeId IN (").append(")")
        return queryServiceTypes.toString()
    }

    /**
     * Returns null on a query error and also when the DAO throws DataNotFoundException; both cases
     * are logged.
     */
    fun getServiceTypeById(id: String): ServiceType? {
        try {
            return serviceTypeDao!!.get(id)
        } catch (exception: SQLException) {
            Logger.e(TAG, "Failed query service type id $id", exception)
        } catch (notFound: DataNotFoundException) {
            Logger.e(TAG, "No ServiceType was found with : $id", notFound)
        }

        return null
    }

    @Throws(SQLException::class)
    fun getServiceTypes(groupId: String): List<ServiceType>? {
        return serviceTypeDao!!.findByServiceGroup(groupId)
    }

    /**
     * Replaces the persisted service types with a given list.
     */
    @Throws(SQLException::class)
    fun replaceAll(serviceTypes: List<ServiceType>) {
        // Stored ids A, B, C and new ids B, C, D leave A in deletedServiceTypeIds. Each remove
        // drops only one occurrence of an id.
        val persistedServiceTypeIds = CollectionUtil.transform(serviceTypeDao!!.findAll(), ServiceTypeTransformer())
        val deletedServiceTypeIds = persistedServiceTypeIds.toMutableList()

        for (serviceType in serviceTypes) {
            deletedServiceTypeIds.remove(serviceType.id)
        }

        //Remove tasks of deleted Service type Ids.
        if (deletedServiceTypeIds.isNotEmpty()) {
            // TaskDeleteService logs its own SQLException, so saving goes ahead even when the task
            // deletion fails.
            this.taskDeleteService!!.deleteTasksByServiceTypeIds(deletedServiceTypeIds)
        }

        serviceTypeDao!!.save(serviceTypes)
        Logger.i(TAG, "Save ServiceTypes, Size : " + serviceTypes.size)
    }

    /**
     * Transforms a service type to its id.
     */
    inner class ServiceTypeTransformer : Transformer<String, ServiceType> {

        /**
         * Lets CollectionUtil.transform turn the stored service types into a list of their ids.
         */
        override fun transform(src: ServiceType): String {
            return src.id
        }
    }

    companion object {
        private val TAG = ServiceTypeService::class.java.simpleName
    }

}
