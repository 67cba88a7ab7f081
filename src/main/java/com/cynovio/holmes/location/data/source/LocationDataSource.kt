package com.cynovio.holmes.location.data.source

import com.cynovio.holmes.commons.extensions.android.hasLocationPermissions
import com.cynovio.holmes.presentation.LocationAwareApplication

/**
 * A LocationDataSource that provides a single source of truth.
 **/
object LocationDataSource {

    /**
     * Checks if our app has location permissions.
     *
     * @return true if we have location permissions, and false if we don't.
     */
    fun hasLocationPermission(): Boolean =
            LocationAwareApplication.context.hasLocationPermissions
}
