/*
 * Wraps one Trigger value naming the logout cause. The same enum is carried by LogoutBroadcaster's
 * broadcast.
 */
package com.cynovio.holmes.presentation

/**
 * Posted on the event bus to log the user out; the trigger says why.
 */
class LogoutEvent(val trigger: Trigger) {

    enum class Trigger {
        USER_INITIATED, TIME_CHANGED, LOCATION_TOGGLED, INACTIVITY, INVALID_CONFIGURATION,
        VERSION_INCOMPATIBLE, UNAUTHORIZED, NO_ACCESS
    }
}
