/*
 * Declares one operation, post, which accepts an event of any type.
 */
package com.cynovio.holmes.broadcast

interface EventBusWrapper {
    fun post(event: Any)
}
