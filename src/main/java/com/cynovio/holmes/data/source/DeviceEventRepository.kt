/*
 * Sends each device-event operation to one of two injected data sources. Sync goes to the remote
 * source, while save, load and delete go to the local one. It adds no logic of its own: the
 * callback is passed straight through, so results and failures come from whichever source handles
 * the call.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.local.entity.DeviceEvent

class DeviceEventRepository(
        private val localDataSource: DeviceEventDataSource,
        internal val remoteDataSource: DeviceEventDataSource)
    : DeviceEventDataSource {

    companion object {
        private var INSTANCE: DeviceEventRepository? = null

        /**
         * Builds a new repository on every call, and the companion keeps nothing between calls.
         */
        fun getInstance(localDataSource: DeviceEventDataSource,
                        remoteDataSource: DeviceEventDataSource): DeviceEventRepository {
            return DeviceEventRepository(localDataSource, remoteDataSource)
        }
    }

    override fun deleteDeviceEvent(
        deviceEvents: List<DeviceEvent>,
        callback: LoadDataCallback<List<DeviceEvent>>
    ) {
        localDataSource.deleteDeviceEvent(deviceEvents, callback)
    }

    /**
     * This is the only method here that reaches the remote source.
     */
    override fun syncDeviceEvent(deviceEvents: List<DeviceEvent>, callback: LoadDataCallback<List<DeviceEvent>>) {
        remoteDataSource.syncDeviceEvent(deviceEvents, callback)
    }

    override fun saveDeviceEvent(deviceEvent: DeviceEvent, callback: LoadDataCallback<Void>) {
        localDataSource.saveDeviceEvent(deviceEvent, callback)
    }

    override fun saveDeviceEvent(deviceEvents: List<DeviceEvent>, callback: LoadDataCallback<Void>) {
        localDataSource.saveDeviceEvent(deviceEvents, callback)
    }

    override fun loadAllDeviceEvent(id: Long, callback: LoadDataCallback<List<DeviceEvent>>) {
        localDataSource.loadAllDeviceEvent(id, callback)
    }

    override fun loadAllGeolocationDeviceEvent(callback: LoadDataCallback<List<DeviceEvent>>) {
        localDataSource.loadAllGeolocationDeviceEvent(callback)
    }
}
