/*
 * Exposes an exception and an Int resource message; NO_RESOURCE_MESSAGE is -1.
 */
package com.cynovio.holmes.broadcast.event

interface UnexpectedExceptionEvent {
    companion object {
        val NO_RESOURCE_MESSAGE: Int = -1
    }
    val exception:Exception
    val resourceMessage:Int
}
