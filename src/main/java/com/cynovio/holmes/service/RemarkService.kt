/*
 * Creates and saves Remark records through the remark DAO and logs each call, passing SQLException
 * on to the caller.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.Remark

import java.sql.SQLException

class RemarkService : HolmesService() {

    @Throws(SQLException::class)
    fun create(remark: Remark) {
        val daoFactory = daoFactory
        // Uses the DAO's create; save below uses the DAO's save.
        daoFactory?.getRemarkDao()?.create(remark)
        Logger.i(TAG, "Created Remark")
    }

    @Throws(SQLException::class)
    fun save(remark: Remark) {
        val daoFactory = daoFactory
        daoFactory?.getRemarkDao()?.save(remark)
        Logger.i(TAG, "Save Remark")
    }

    companion object {

        private val TAG = RemarkService::class.java.simpleName
    }

}
