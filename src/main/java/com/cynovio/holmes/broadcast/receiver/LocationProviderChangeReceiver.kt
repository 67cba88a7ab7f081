/*
 * Reacts to a broadcast by reading the GPS state through the injected device event delegate,
 * posting it on the shared event bus as a location-provider event, and then asking the controller
 * to check location settings. The receiver acts as the controller's service, so the controller can
 * call back broadcastLogout, which posts a logout event tagged with the location-toggled trigger.
 */
package com.cynovio.holmes.broadcast.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.location.service.LocationProviderChangeContract
import com.cynovio.holmes.location.service.LocationProviderChangeController
import com.cynovio.holmes.location.service.LocationProviderChangedEvent
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.util.InjectionCore
import com.google.common.eventbus.EventBus

class LocationProviderChangeReceiver : BroadcastReceiver(), LocationProviderChangeContract.Service {

    private val eventBus: EventBus = EventBusFactory.getInstance().eventBus

    private val locationProviderChangeController: LocationProviderChangeController by lazy {
        LocationProviderChangeController(service = this)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            val deviceEventDelegate = InjectionCore.provideDeviceEventDelegate()
            val gpsEnabled = deviceEventDelegate.getGps()

            // A null GPS result counts as disabled, because only an exact true passes this check.
            eventBus.post(LocationProviderChangedEvent(gpsEnabled == true))
            locationProviderChangeController.checkLocationSettings()
        }
    }

    override fun broadcastLogout() {
        EventBusFactory.getInstance().eventBus.post(LogoutEvent(LogoutEvent.Trigger.LOCATION_TOGGLED))
    }
}
