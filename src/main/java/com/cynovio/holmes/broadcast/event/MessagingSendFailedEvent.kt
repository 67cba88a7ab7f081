/*
 * Empty open class, so a subclass or instance serves as a typed event.
 */
package com.cynovio.holmes.broadcast.event

open class MessagingSendFailedEvent
