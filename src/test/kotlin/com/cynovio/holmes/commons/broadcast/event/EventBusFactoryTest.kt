/*
 * Checks that the shared event bus delivers a LogoutEvent to a registered listener and stops after
 * safeUnregister, which may be called twice.
 */
package com.cynovio.holmes.commons.broadcast.event

import com.cynovio.holmes.commons.extensions.eventbus.safeUnregister
import com.cynovio.holmes.presentation.LogoutEvent
import com.google.common.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Test

class EventBusFactoryTest {

    class Listener {
        val received = mutableListOf<LogoutEvent.Trigger>()

        @Subscribe
        fun onLogout(event: LogoutEvent) {
            received.add(event.trigger)
        }
    }

    @Test
    fun postedEventReachesSubscriberUntilUnregistered() {
        val bus = EventBusFactory.getInstance().eventBus
        val listener = Listener()
        bus.register(listener)
        bus.post(LogoutEvent(LogoutEvent.Trigger.INACTIVITY))
        bus.safeUnregister(listener)
        // A second unregister of the same listener must not throw.
        bus.safeUnregister(listener)
        bus.post(LogoutEvent(LogoutEvent.Trigger.USER_INITIATED))
        // Only the event posted while the listener was registered arrived.
        assertEquals(listOf(LogoutEvent.Trigger.INACTIVITY), listener.received)
    }
}
