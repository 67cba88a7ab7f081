/*
 * Reads, saves and deletes geofences in an ORMLite DAO keyed by a String id.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.HolmesGeofenceDao
import com.cynovio.holmes.model.repo.HolmesGeofence
import com.j256.ormlite.dao.Dao

class HolmesGeofenceOrmLiteDao(private val holmesGeofenceDao: Dao<HolmesGeofence, String>) : HolmesGeofenceDao {

  override fun findAll(): List<HolmesGeofence> {
    return holmesGeofenceDao.queryForAll()
  }

  override fun create(src: HolmesGeofence) {
    TODO("Method not yet implemented")
  }

  override fun save(src: List<HolmesGeofence>) {
    TODO("Method not yet implemented")
  }

  override fun save(geofence: HolmesGeofence) {
    // createOrUpdate inserts a geofence whose id is not stored yet and updates it otherwise.
    holmesGeofenceDao.createOrUpdate(geofence)
  }

  override fun delete(geofence: HolmesGeofence): Int {
    // Deletes by id alone, so even a stale copy of the object removes the stored row.
    holmesGeofenceDao.deleteById(geofence.id)
    return 0
  }

  override fun find(id: String): HolmesGeofence {
    TODO("Method not yet implemented")
  }

  override fun get(id: String): HolmesGeofence {
    TODO("Method not yet implemented")
  }

}
