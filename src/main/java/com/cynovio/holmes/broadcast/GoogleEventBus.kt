/*
 * Forwards each posted event to the event bus from EventBusFactory.getInstance().
 */
package com.cynovio.holmes.broadcast

import com.cynovio.holmes.commons.broadcast.event.EventBusFactory

class GoogleEventBus : EventBusWrapper {
    override fun post(event: Any) {
        EventBusFactory.getInstance().eventBus.post(event)
    }
}
