/*
 * Marker interface without members; events are recognised only by implementing it.
 */
package com.cynovio.holmes.broadcast.event

interface LogoutLocationEvent
