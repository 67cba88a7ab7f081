/*
 * Forwards both service group operations unchanged to the local data source it wraps.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.ServiceGroup

class ServiceGroupRepository private constructor(private val localDataSource: ServiceGroupDataSource) :
    ServiceGroupDataSource {


    override fun findAllServiceGroups(callback: LoadDataCallback<List<ServiceGroup>>) {
        localDataSource.findAllServiceGroups(callback)
    }

    override fun replaceAll(serviceGroups: List<ServiceGroup>?, callback: LoadDataCallback<Void>) {
        localDataSource.replaceAll(serviceGroups, callback)
    }

    companion object {
        /**
         * Creates a new repository on every call rather than reusing one instance, so two calls
         * give two separate objects around the same source.
         */
        fun getInstance(localDataSource: ServiceGroupDataSource): ServiceGroupRepository {
            return ServiceGroupRepository(localDataSource)
        }
    }
}
