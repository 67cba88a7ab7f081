/*
 * Turns a loaded list of service types into a map keyed by id for the wrapped callback, and
 * forwards failures unchanged.
 */
package com.cynovio.holmes.domain.usecase.task.download.v2

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.ServiceType

class RetrieveServiceTypeCallback(
    private val callback: LoadDataCallback<Map<String, ServiceType>>,
    private val serviceTypeIds: Set<*>
) : LoadDataCallback<List<ServiceType>> {
    override fun onSuccess(data: List<ServiceType>?) {
        if (data != null) {
            val serviceTypeMap = mutableMapOf<String, ServiceType>()
            // If two entries share an id, the later one wins.
            data.forEach { serviceTypeMap[it.id] = it }
            callback.onSuccess(serviceTypeMap)
        } else {
            // Only null data fails. An empty list still succeeds with an empty map.
            callback.onFailure(Exception("Service type with id $serviceTypeIds not found."))
        }
    }

    override fun onFailure(error: Exception) {
        callback.onFailure(error)
    }
}
