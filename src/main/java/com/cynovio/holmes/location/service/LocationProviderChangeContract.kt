/*
 * Pairs a service able to broadcast logout with a controller checking location settings.
 */
package com.cynovio.holmes.location.service

interface LocationProviderChangeContract {

    interface Service{
        fun broadcastLogout()
    }

    interface Controller {
        fun checkLocationSettings()
    }
}
