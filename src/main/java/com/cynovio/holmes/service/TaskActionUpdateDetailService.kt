/*
 * Looks up, counts and saves TaskActionUpdateDetail records through their DAO. Every method
 * catches SQLException, logs it, and returns null, false or nothing instead of throwing.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

import java.sql.SQLException

class TaskActionUpdateDetailService : HolmesService() {

    fun getTaskActionUpdateDetailIdByTaskMobileId(taskMobileId: Int): TaskActionUpdateDetail? {
        var taskActionUpdateDetail: TaskActionUpdateDetail? = null
        try {
            val daoFactory = daoFactory
            val taskActionUpdateDetailDao = daoFactory?.getTaskActionUpdateDetailDao()
            // Null means no record was found, no DAO was available, or the query failed.
            taskActionUpdateDetail = taskActionUpdateDetailDao?.findByTaskMobileId(taskMobileId)

        } catch (exception: SQLException) {
            Logger.e(TAG, "Error on getting task action update detail by mobile id.", exception)
        }

        return taskActionUpdateDetail
    }

    fun hasPendingOnlineTaskActionUpdateDetails(): Boolean {
        try {
            val daoFactory = daoFactory
            val taskActionUpdateDetailDao = daoFactory?.getTaskActionUpdateDetailDao()
            // A null count, when no DAO is available, is treated as no pending details.
            val count = taskActionUpdateDetailDao?.countAllPendingWithTask()
            return count != null && count > 0
        } catch (exception: SQLException) {
            Logger.e(TAG, "Error hasPendingOnlineTaskActionUpdateDetails.", exception)
        }

        return false
    }

    fun saveTaskActionUpdateDetail(taskActionUpdateDetail: TaskActionUpdateDetail) {
        try {
            val daoFactory = daoFactory
            val taskActionUpdateDetailDao = daoFactory?.getTaskActionUpdateDetailDao()
            // A failed save is only logged, so the caller cannot tell it from a successful one.
            taskActionUpdateDetailDao?.save(taskActionUpdateDetail)

        } catch (exception: SQLException) {
            Logger.e(TAG, "Error saving task action update detail.", exception)
        }

    }

    companion object {
        private val TAG = TaskActionUpdateDetailService::class.java.simpleName
    }

}
