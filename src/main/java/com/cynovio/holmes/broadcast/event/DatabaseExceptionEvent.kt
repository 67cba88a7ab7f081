/*
 * Implements UnexpectedExceptionEvent by holding the given exception and resource id.
 */
package com.cynovio.holmes.broadcast.event

class DatabaseExceptionEvent(override val exception: Exception, override val resourceMessage: Int) : UnexpectedExceptionEvent
