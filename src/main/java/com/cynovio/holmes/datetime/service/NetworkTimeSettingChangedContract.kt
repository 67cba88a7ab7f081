/*
 * Defines two roles: a controller that runs the check and a service that broadcasts logout.
 */
package com.cynovio.holmes.datetime.service

interface NetworkTimeSettingChangedContract {

    interface Controller {
        fun checkNetworkTimeSettings()
    }

    interface Service {
        fun broadcastLogout()
    }
}
