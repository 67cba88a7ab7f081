/*
 * Stored geofence that is turned into a Play Services Geofence on demand. By default it never
 * expires and fires on both enter and exit.
 */
package com.cynovio.holmes.model.repo

import com.google.android.gms.location.Geofence
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "holmesGeofence")
class HolmesGeofence {
    @DatabaseField(id = true)
    var id: String? = null
    @DatabaseField
    var latitude: Double = 0.0
    @DatabaseField
    var longitude: Double = 0.0
    /**
     * Radius in meters, as setCircularRegion takes it.
     */
    @DatabaseField
    var radius: Float = 0f
    @DatabaseField
    var expirationDuration: Long = Geofence.NEVER_EXPIRE
    @DatabaseField
    var transitionTypes: Int = Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT

    fun toGeofence(): Geofence = Geofence.Builder()
        .setRequestId(id)
        .setCircularRegion(latitude, longitude, radius)
        .setExpirationDuration(expirationDuration)
        .setTransitionTypes(transitionTypes)
        .build()
}
