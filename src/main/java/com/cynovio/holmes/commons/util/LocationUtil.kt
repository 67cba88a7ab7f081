/*
 * Turns coordinates into postal addresses with the platform Geocoder. IOException is logged, and
 * the caller then gets an empty list instead of an exception.
 */
package com.cynovio.holmes.commons.util

import android.content.Context
import android.location.Address
import android.location.Geocoder
import com.cynovio.holmes.commons.logs.Logger
import java.io.IOException

class LocationUtil {
    companion object {
        private val TAG = LocationUtil::class.java.simpleName
    }

    fun getAddressFromLocation(lat: Double, lng: Double, context: Context): MutableList<Address> {
        var addresses: MutableList<Address> = ArrayList()

        try {
            val geocoder = Geocoder(context)
            // Asks for at most three addresses. A null result becomes an empty list. Exceptions
            // other than IOException are not caught here.
            addresses = geocoder.getFromLocation(lat, lng, 3) ?: ArrayList()

        } catch (e: IOException) {
            Logger.e(TAG, e.message ?: "Unable to determine address from location", e)
        }

        return addresses
    }
}
