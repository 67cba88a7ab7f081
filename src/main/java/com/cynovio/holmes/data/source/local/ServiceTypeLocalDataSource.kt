/*
 * Serves service types from a local DAO to the ServiceTypeDataSource interface. Each method makes
 * one DAO call on the calling thread and reports through the callback: the DAO result goes to
 * onSuccess, and a thrown exception goes to onFailure. When no DAO was supplied, the safe calls
 * skip the query and onSuccess receives null instead of an error.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.ServiceTypeDao
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.model.repo.ServiceType
import java.sql.SQLException

/**
 * The DAO is nullable, so a source built without one still answers every request, with null
 * results.
 */
class ServiceTypeLocalDataSource(
    private val serviceTypeDao: ServiceTypeDao?
) : ServiceTypeDataSource {

    private val TAG = ServiceTypeDataSource::class.java.name

    override fun findAllServiceTypes(callback: LoadDataCallback<List<ServiceType>>) {
        try {
            // The callback is invoked before this method returns, so callers see the result
            // synchronously.
            callback.onSuccess(serviceTypeDao?.findAll())
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    override fun findById(id: String, callback: LoadDataCallback<ServiceType>) {
        try {
            callback.onSuccess((serviceTypeDao?.find(id)))
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    override fun findByIds(ids: Set<String>, callback: LoadDataCallback<List<ServiceType>>) {
        try {
            callback.onSuccess(serviceTypeDao?.findByIds(ids))
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    override fun findServiceTypesByServiceGroup(
        serviceGroup: String,
        filters:List<String>,
        callback: LoadDataCallback<List<ServiceType>>
    ) {
        try {
            callback.onSuccess(serviceTypeDao?.findByServiceGroup(serviceGroup))
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    override fun replaceAll(serviceTypes: List<ServiceType>, callback: LoadDataCallback<Void>) {
        try {
            // Unlike the finders, this catches every Exception, not only SQLException. onSuccess
            // gets null because the callback is typed to Void.
            serviceTypeDao?.replaceAll(serviceTypes)
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }
}
