/*
 * Receives geofencing intents on the IntentService worker thread and turns exit transitions into a
 * broadcast of the USER_EXIT action. Events with an error are logged and dropped, and other
 * transitions are ignored.
 */
package com.cynovio.holmes.location.service

import android.app.IntentService
import android.content.Intent

import com.cynovio.holmes.commons.logs.Logger
import com.google.android.gms.location.GeofencingEvent

class GeofenceTransitionIntentService : IntentService(GeofenceTransitionIntentService::class.java.name) {
    companion object {
        private val TAG = GeofenceTransitionIntentService::class.java.simpleName
        /**
         * Private setter leaves this readable but fixed for receivers that filter on it.
         */
        var USER_EXIT = "com.cynovio.holmes.USER_EXIT"
            private set
    }

    override fun onHandleIntent(intent: Intent?) {
        val event = GeofencingEvent.fromIntent(intent)

        // The !! throws if fromIntent yields null instead of skipping the intent.
        event!!.let { geofencingEvent ->
            if (geofencingEvent.errorCode != -1) {
                Logger.w(GeofenceTransitionIntentService.Companion.TAG, "Geofencing has error")
                return
            }

            // Only geofence exits are broadcast
            when (geofencingEvent.geofenceTransition) {
                2 -> {
                    Logger.i(GeofenceTransitionIntentService.Companion.TAG, "Geofence exit triggered")
                    // The intent carries only the action, with no extras.
                    sendBroadcast(Intent(USER_EXIT))
                }
            }
        }

    }
}
