/*
 * Contract for reading all service groups and replacing the stored set, with callback-based
 * results.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.ServiceGroup

interface ServiceGroupDataSource {

    fun findAllServiceGroups(callback: LoadDataCallback<List<ServiceGroup>>)

    /**
     * The list is nullable, so implementations must decide how to handle a null list.
     */
    fun replaceAll(serviceGroups: List<ServiceGroup>?, callback: LoadDataCallback<Void>)
}
