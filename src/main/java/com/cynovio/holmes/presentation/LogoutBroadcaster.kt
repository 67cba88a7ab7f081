/*
 * Sends a logout trigger as a broadcast limited to this app's package. On the receiving side,
 * getTrigger reads the trigger back from the intent. It depends on LocationAwareApplication having
 * set its context first.
 */
package com.cynovio.holmes.presentation

import android.content.Intent

/**
 * Sends the app-wide logout broadcast ("com.cynovio.holmes.LOGOUT") that the screens and
 * services listen for, with its trigger.
 */
object LogoutBroadcaster {

    const val ACTION_LOGOUT = "com.cynovio.holmes.LOGOUT"
    private const val EXTRA_TRIGGER = "com.cynovio.holmes.LOGOUT_TRIGGER"

    fun broadcastLogout(trigger: LogoutEvent.Trigger) {
        val context = LocationAwareApplication.context
        // setPackage keeps the broadcast inside this app. The enum travels as a Serializable
        // extra.
        context.sendBroadcast(Intent(ACTION_LOGOUT).setPackage(context.packageName).putExtra(EXTRA_TRIGGER, trigger))
    }

    /**
     * Returns null when the intent carries no trigger extra.
     */
    fun getTrigger(intent: Intent): LogoutEvent.Trigger? =
        intent.getSerializableExtra(EXTRA_TRIGGER) as LogoutEvent.Trigger?
}
