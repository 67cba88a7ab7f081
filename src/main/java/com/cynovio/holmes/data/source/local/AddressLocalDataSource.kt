/*
 * Creates, updates and deletes address entities through the address DAO, reporting outcomes
 * through the callback.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.data.source.AddressDataSource
import com.cynovio.holmes.model.repo.AddressEntity

import java.sql.SQLException

class AddressLocalDataSource(private val addressDao: AddressDao) : AddressDataSource {
    /**
     * Only SQLException becomes onFailure here; other exceptions from the DAO reach the caller.
     */
    override fun delete(addresses: List<AddressEntity>, callback: LoadDataCallback<Void>) {
        try {
            addressDao.delete(addresses)
            callback.onSuccess(null)
        } catch (e : SQLException){
            callback.onFailure(e)
        }
    }

    override fun saveAddress(address: AddressEntity, callback: LoadDataCallback<AddressEntity>) {
        try {
            // An id of 0 marks an address not yet stored, so it is created; any other id updates
            // it through save.
            if (address.mobileAddressId == 0) {
                addressDao.create(address)
            } else {
                addressDao.save(address)
            }
            callback.onSuccess(address)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }
}
