/*
 * Keeps device events in local storage through the device event DAO. It loads them by workforce id
 * or as the geolocation subset, saves one or many, and deletes them by request id. Each method
 * hands its result or error to the LoadDataCallback, except syncDeviceEvent, which throws
 * NotImplementedException instead.
 */
package com.cynovio.holmes.data.source.local

import android.database.sqlite.SQLiteException

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.DeviceEventDao
import com.cynovio.holmes.data.source.DeviceEventDataSource
import com.cynovio.holmes.data.source.local.entity.DeviceEvent

import java.sql.SQLException

import org.apache.commons.lang3.NotImplementedException

class DeviceEventLocalDataSource(private val deviceEventDao: DeviceEventDao) : DeviceEventDataSource {

    override fun loadAllDeviceEvent(workforceId: Long, callback: LoadDataCallback<List<DeviceEvent>>) {
        try {
            callback.onSuccess(deviceEventDao.findAllDeviceEvent(workforceId))
        } catch (e : Exception) {
            callback.onFailure(e)
        }
    }

    override fun deleteDeviceEvent(deviceEvents: List<DeviceEvent>, callback: LoadDataCallback<List<DeviceEvent>>) {
        // Starts as a placeholder. After a failed delete it holds the last caught exception, and
        // errorCounter decides whether onFailure is called.
        var error = Exception()
        var errorCounter = 0

        deviceEvents.forEach { deviceEvent ->
            try {
                // A null mobileRequestId throws here and is caught like a DAO failure, so that
                // event counts as not deleted while the loop goes on.
                deviceEventDao.delete(deviceEvent.mobileRequestId!!)
            } catch (e: Exception) {
                error = e
                Logger.e(TAG, "Failed to delete device event.${error.message}", error)
                errorCounter++
            }
        }

        if (errorCounter > 0) {
            // Example: for three events where the second fails, onFailure receives that exception
            // even though the first and third were deleted.
            callback.onFailure(error)
        } else {
            callback.onSuccess(deviceEvents)
        }
    }

    @Throws(SQLException::class, SQLiteException::class)
    override fun saveDeviceEvent(deviceEvent: DeviceEvent, callback: LoadDataCallback<Void>) {
        try {
            deviceEventDao.save(deviceEvent)
            callback.onSuccess(null)
        } catch (e : Exception) {
            callback.onFailure(e)
        }
    }

    @Throws(SQLException::class, SQLiteException::class)
    override fun saveDeviceEvent(deviceEvents: List<DeviceEvent>, callback: LoadDataCallback<Void>) {
        try {
            deviceEventDao.save(deviceEvents)
            callback.onSuccess(null)
        } catch (e : Exception) {
            callback.onFailure(e)
        }
    }

    override fun loadAllGeolocationDeviceEvent(callback: LoadDataCallback<List<DeviceEvent>>) {
        try {
            callback.onSuccess(deviceEventDao.findAllGeolocationDeviceEvent())
        } catch (e : Exception) {
            callback.onFailure(e)
        }
    }

    override fun syncDeviceEvent(deviceEvents: List<DeviceEvent>, callback: LoadDataCallback<List<DeviceEvent>>) {
        throw NotImplementedException("Sync of Device Event is not supported.")
    }

    companion object {
        private val TAG = DeviceEventLocalDataSource::class.java.simpleName
    }
}
