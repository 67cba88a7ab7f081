package com.cynovio.holmes.location.service

import android.app.IntentService
import android.content.Intent
import android.location.Location
import android.os.Parcel

import com.cynovio.holmes.commons.logs.Logger
import com.google.android.gms.internal.zzcac

import java.util.ArrayList

import k.j.a.a.i.b
import k.j.a.a.i.c_2

class GeofenceTransitionIntentService : IntentService(GeofenceTransitionIntentService::class.java.name) {
    companion object {
        private val TAG = GeofenceTransitionIntentService::class.java.simpleName
        /**
         * Action of the broadcast sent on a geofence exit; external code can read it but only this
         * class assigns it.
         */
        var USER_EXIT = "com.cynovio.holmes.USER_EXIT"
            private set
    }

    override fun onHandleIntent(intent: Intent?) {
        // Rebuilds the geofencing event from the raw extras; missing extras fall back to -1 for
        // the error code and transition type, and null for the list.
        val event = intent?.run {
            val errorCode = getIntExtra("gms_error_code", -1)
            var type = -1
            var geofences: ArrayList<b>? = null
            // Transition codes are 1 enter, 2 exit and 4 dwell; any other value becomes -1.
            getIntExtra("com.google.android.location.intent.extra.transition", -1).let {
                type = when (it) {
                    1 -> 1 // enter
                    4 -> 4 // dwell
                    2 -> 2 // exit
                    else -> -1
                }
            }
            (getSerializableExtra("com.google.android.location.intent.extra.geofence_list") as ArrayList<ByteArray>?)?.let { list ->
                geofences = ArrayList<b>(list.size).apply {
                    list.forEach {
                        // Each list entry is a marshalled parcel; the read position must be reset
                        // to 0 before creating the geofence, and the parcel is recycled
                        // afterwards.
                        Parcel.obtain().let { parcel ->
                            parcel.unmarshall(it, 0, it.size)
                            parcel.setDataPosition(0)
                            add(zzcac.CREATOR.createFromParcel(parcel))
                            parcel.recycle()
                        }
                    }

                }
            }
            c_2(errorCode, type, geofences, getParcelableExtra<Location>("com.google.android.location.intent.extra.triggering_location"))
        }

        // A null intent makes this throw, since the event is then null.
        event!!.let { geofencingEvent ->
            if (geofencingEvent.a != -1) {
                Logger.w(GeofenceTransitionIntentService.Companion.TAG, "Geofencing has error")
                return
            }

            // Only geofence exits are broadcast
            when (geofencingEvent.b) {
                2 -> {
                    Logger.i(GeofenceTransitionIntentService.Companion.TAG, "Geofence exit triggered")
                    sendBroadcast(Intent(USER_EXIT))
                }
            }
        }

    }
}
