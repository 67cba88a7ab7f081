/*
 * Deletes tasks by service type id through the task DAO; ServiceTypeService.replaceAll uses it.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger

import java.sql.SQLException

class TaskDeleteService : HolmesService() {

    internal fun deleteTasksByServiceTypeIds(serviceTypeIds: List<String>) {
        try {
            val daoFactory = daoFactory
            val taskDao = daoFactory?.getTaskDao()
            // All ids are deleted in one DAO call; a SQLException is logged and not passed on.
            taskDao?.deleteByServiceTypeIds(serviceTypeIds)
        } catch (exception: SQLException) {
            Logger.e(TAG, "Error deleting task.", exception)
        }

    }

    companion object {
        private val TAG = TaskDeleteService::class.java.simpleName
    }

}
