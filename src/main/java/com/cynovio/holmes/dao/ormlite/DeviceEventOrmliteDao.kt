/*
 * Adapts an ORMLite Dao<DeviceEvent, Int> to the DeviceEventDao interface. The implemented reads,
 * saves and deletes catch every exception and log it under TAG. In place of the exception they
 * return an empty list or 0, so callers cannot tell a failed query from one that found no rows.
 */
package com.cynovio.holmes.dao.ormlite

import android.database.sqlite.SQLiteException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.DeviceEventDao
import com.cynovio.holmes.data.source.local.entity.DeviceEvent
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

class DeviceEventOrmliteDao(private val deviceEventDao: Dao<DeviceEvent, Int>) : DeviceEventDao {

    override fun create(src: DeviceEvent) {
        throw NotImplementedException("Method not yet implemented") //TODO implement this!
    }

    override fun find(id: Int): DeviceEvent {
        throw NotImplementedException("Method not yet implemented") //TODO implement this!
    }

    override fun get(id: Int): DeviceEvent {
        throw NotImplementedException("Method not yet implemented") //TODO implement this!
    }

    @Throws(SQLException::class, SQLiteException::class)
    override fun findAll(): List<DeviceEvent> {
        // Starts as an empty list, so a failed query still returns a non-null result.
        var devices: List<DeviceEvent> = ArrayList()
        try {
            devices = deviceEventDao.queryForAll()
        } catch (e: Exception) {
            Logger.e(TAG, "[findAll] query failed " + e, e)
        }

        return devices
    }

    /**
     * Returns events not yet converted to agent geolocation, in ascending mobileRequestId order,
     * at most limit rows.
     */
    override fun findAllDeviceEvent(limit: Long): List<DeviceEvent> {
        val qb = deviceEventDao.queryBuilder()

        return try {
            qb.orderBy("mobileRequestId", true).limit(limit)
                .where().eq("isConvertedAgentGeolocation", false)
            qb.query()
        } catch (e: Exception) {
            Logger.e(TAG, "[findAllDeviceEvent] query failed", e)
            emptyList()
        }

    }

    /**
     * Returns converted events, with no ordering or limit applied.
     */
    override fun findAllGeolocationDeviceEvent(): List<DeviceEvent> {
        val qb = deviceEventDao.queryBuilder()

        return try {
            qb.where().eq("isConvertedAgentGeolocation", true)
            qb.query()
        } catch (e: Exception) {
            Logger.e(TAG, "[findAllGeolocationDeviceEvent] query failed", e)
            emptyList()
        }

    }

    /**
     * Saves each event separately. A failure on one is logged inside save, and the loop continues
     * with the rest.
     */
    override fun save(src: List<DeviceEvent>) {
        for (device in src) {
            save(device)
        }
    }

    @Throws(SQLException::class, SQLiteException::class)
    override fun save(src: DeviceEvent) {
        try {
            // Inserts the event when no row with its id exists; otherwise it updates that row.
            deviceEventDao.createOrUpdate(src)
        } catch (e: Exception) {
            Logger.e(TAG, "[save] query failed " + e, e)
        }

    }

    override fun delete(src: DeviceEvent): Int {
        throw NotImplementedException("Method not yet implemented") //TODO implement this!
    }

    /**
     * Returns the number of rows deleted; this is 0 when no row has that id or when the delete
     * fails.
     */
    override fun delete(id: Int): Int {
        var number = 0
        try {
            number = deviceEventDao.deleteById(id)
        } catch (e: Exception) {
            Logger.e(TAG, "[delete] query failed " + e, e)
        }

        return number
    }


    companion object {
        private val TAG = DeviceEventOrmliteDao::class.java.simpleName
    }
}
