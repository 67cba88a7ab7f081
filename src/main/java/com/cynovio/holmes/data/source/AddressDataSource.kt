package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.AddressEntity

/**
 * Contract for persisting addresses; every operation reports its result through the callback
 * instead of returning it.
 */
interface AddressDataSource {

    /**
     * Insert or (if the entity exists) update ``Address``
     */
    fun saveAddress(address: AddressEntity, callback: LoadDataCallback<AddressEntity>)
    /**
     * Removes all listed addresses; the callback carries no value, so success is the only signal.
     */
    fun delete(addresses: List<AddressEntity>, callback: LoadDataCallback<Void>)
}
