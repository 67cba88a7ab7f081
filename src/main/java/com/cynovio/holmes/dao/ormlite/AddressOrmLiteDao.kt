/*
 * Backs AddressDao with an ORMLite Dao keyed by Int, forwarding create, save and delete straight
 * to it.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.model.repo.AddressEntity
import com.j256.ormlite.dao.Dao

import org.apache.commons.lang3.NotImplementedException

class AddressOrmLiteDao(private val addressDao: Dao<AddressEntity, Int>) : AddressDao {
    override fun save(src: List<AddressEntity>) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun findAll(): List<AddressEntity> {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun find(id: Int): AddressEntity? {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun get(id: Int): AddressEntity? {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun create(src: AddressEntity) {
        addressDao.create(src)
    }

    override fun save(src: AddressEntity) {
        // createOrUpdate updates the row with this id if present, else inserts it.
        addressDao.createOrUpdate(src)
    }

    override fun delete(addresses: List<AddressEntity>): Int = addressDao.delete(addresses)

    /**
     * Deletes by mobileAddressId alone, so the matching row is removed even if other fields
     * differ; returns rows removed.
     */
    override fun delete(src: AddressEntity): Int = addressDao.deleteById(src.mobileAddressId)
}
