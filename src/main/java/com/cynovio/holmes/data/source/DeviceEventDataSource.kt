/*
 * Declares how device events are stored, synced, loaded and deleted, with one-event and list forms
 * of save. Every operation answers through a LoadDataCallback.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.local.entity.DeviceEvent

interface DeviceEventDataSource {

    fun saveDeviceEvent(deviceEvent: DeviceEvent, callback: LoadDataCallback<Void>)

    fun saveDeviceEvent(deviceEvents: List<DeviceEvent>, callback: LoadDataCallback<Void>)

    /**
     * Sync and delete hand back a list of events, while save reports only completion, typed as
     * Void.
     */
    fun syncDeviceEvent(deviceEvents: List<DeviceEvent>, callback: LoadDataCallback<List<DeviceEvent>>)

    fun loadAllDeviceEvent(id: Long, callback: LoadDataCallback<List<DeviceEvent>>)

    fun loadAllGeolocationDeviceEvent(callback: LoadDataCallback<List<DeviceEvent>>)

    fun deleteDeviceEvent(deviceEvents: List<DeviceEvent>, callback: LoadDataCallback<List<DeviceEvent>>)
}
