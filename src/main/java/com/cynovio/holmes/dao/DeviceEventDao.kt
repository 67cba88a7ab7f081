/*
 * DeviceEvent DAO keyed by Int, adding limited and geolocation listings and deletion by id, which
 * can throw SQLException.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.data.source.local.entity.DeviceEvent
import java.sql.SQLException

interface DeviceEventDao : DaoTemplate<DeviceEvent, Int> {

    fun findAllDeviceEvent(limit: Long): List<DeviceEvent>

    fun findAllGeolocationDeviceEvent(): List<DeviceEvent>

    @Throws(SQLException::class)
    fun delete(id: Int): Int
}
