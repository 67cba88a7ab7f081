/*
 * An eager singleton built when the class loads. getInstance and the public field give the same
 * object, so every caller shares one Guava EventBus and its registrations.
 */
package com.cynovio.holmes.commons.broadcast.event;

import com.google.common.eventbus.EventBus;

/**
 * Holds the one event bus that the app's screens, services and receivers post to and subscribe on.
 */
public final class EventBusFactory {
    public static final EventBusFactory instance = new EventBusFactory();

    private final EventBus eventBus = new EventBus();

    private EventBusFactory() {
    }

    public static EventBusFactory getInstance() {
        return instance;
    }

    public EventBus getEventBus() {
        return eventBus;
    }
}
