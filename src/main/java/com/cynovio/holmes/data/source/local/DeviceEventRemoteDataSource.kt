/*
 * Implements the device event data source against the web service, and only syncing is supported.
 * Every other method throws NotImplementedException at once without touching the callback. Sync
 * forwards the events together with the caller's callback to sendDeviceUpdate, so the result
 * reaches the caller through that call.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.DeviceEventDataSource
import com.cynovio.holmes.data.source.local.entity.DeviceEvent
import com.cynovio.holmes.data.source.remote.web.WebService

import org.apache.commons.lang3.NotImplementedException

class DeviceEventRemoteDataSource(private val webService: WebService) : DeviceEventDataSource {
    override fun loadAllGeolocationDeviceEvent(callback: LoadDataCallback<List<DeviceEvent>>) {
        throw NotImplementedException("Remote loading of device event not yet supported.")
    }

    override fun syncDeviceEvent(deviceEvents: List<DeviceEvent>, callback: LoadDataCallback<List<DeviceEvent>>) {
        // An empty list skips the web call, and the callback is then never invoked, so callers
        // must not wait on it for empty input.
        if (deviceEvents.isNotEmpty()) {
            webService.sendDeviceUpdate(deviceEvents, callback)
        }
    }

    override fun saveDeviceEvent(deviceEvents: List<DeviceEvent>, callback: LoadDataCallback<Void>) {
        throw NotImplementedException("Saving of device event remotely not yet supported.")
    }

    override fun loadAllDeviceEvent(workforceId: Long, callback: LoadDataCallback<List<DeviceEvent>>) {
        throw NotImplementedException("Remote loading of device event not yet supported.")
    }

    override fun deleteDeviceEvent(deviceEvents: List<DeviceEvent>, callback: LoadDataCallback<List<DeviceEvent>>) {
        throw NotImplementedException("Deletion of device event remotely not yet supported.")
    }

    override fun saveDeviceEvent(deviceEvent: DeviceEvent, callback: LoadDataCallback<Void>) {
        throw NotImplementedException("Saving of device event remotely not yet supported.")
    }

}
