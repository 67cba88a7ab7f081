/*
 * Interface exposing only the Location that an implementing event refers to.
 */
package com.cynovio.holmes.broadcast.event

import android.location.Location

interface FailedReverseGeocodeEvent {
    val location: Location
}
