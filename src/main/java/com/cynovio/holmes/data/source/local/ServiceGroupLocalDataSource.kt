/*
 * Reads and replaces the locally stored service groups. The DAO is nullable; when it is null, both
 * calls skip the database and still report success.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.ServiceGroupDao
import com.cynovio.holmes.data.source.ServiceGroupDataSource
import com.cynovio.holmes.model.repo.ServiceGroup
import java.sql.SQLException

class ServiceGroupLocalDataSource(private val serviceGroupDao: ServiceGroupDao?) : ServiceGroupDataSource {

    override fun findAllServiceGroups(callback: LoadDataCallback<List<ServiceGroup>>) {
        try {
            // With a null DAO this passes null to onSuccess rather than an empty list.
            callback.onSuccess(serviceGroupDao?.findAll())
        } catch (e: SQLException) {
            callback.onFailure(e)
        }

    }

    /**
     * A null list or a null DAO skips the replace but still calls onSuccess.
     */
    override fun replaceAll(serviceGroups: List<ServiceGroup>?, callback: LoadDataCallback<Void>) {
        try {
            serviceGroups?.let {
                serviceGroupDao?.replaceAll(it)
            }

            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }
}
