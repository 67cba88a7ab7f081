/*
 * Reads service groups through the inherited DAO factory. A missing factory or an SQLException
 * yields an empty list or null, and the exception is logged, so callers see no error.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.ServiceGroup
import java.sql.SQLException

class ServiceGroupService : HolmesService() {

    val serviceGroups: List<ServiceGroup>
        get() = try {
            // The groups are queried anew on every read of the property.
            daoFactory?.getServiceGroupDao()?.findAll() ?: emptyList()
        } catch (exception: SQLException) {
            Logger.e(TAG, "Failed query of service groups", exception)
            emptyList()
        }

    fun getServiceGroup(id: String): ServiceGroup? = try {
        daoFactory?.getServiceGroupDao()?.find(id)
    } catch (exception: SQLException) {
        Logger.e(TAG, "Failed query service group id $id", exception)
        null
    }

    companion object {
        private const val TAG = "ServiceGroupService"
    }
}
