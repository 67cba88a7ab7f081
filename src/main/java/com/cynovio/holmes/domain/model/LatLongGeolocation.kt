/*
 * Holds a fixed latitude/longitude pair, taken either from an Android Location or from two given
 * coordinates.
 */
package com.cynovio.holmes.domain.model

import android.location.Location

class LatLongGeolocation {

    val latitude: Double
    val longitude: Double

    constructor(location: Location) {
        latitude = location.getLatitude()
        longitude = location.getLongitude()
    }
    constructor(latitude:Double, longitude:Double) {
        this.latitude = latitude
        this.longitude = longitude
    }

}
