/*
 * Unregisters an object from a Guava EventBus, discarding any error thrown.
 */
package com.cynovio.holmes.commons.extensions.eventbus

import com.google.common.eventbus.EventBus

fun EventBus.safeUnregister(`object`: Any) {
    try {
        unregister(`object`)
    } catch (ignored: Throwable) {
    }
}
