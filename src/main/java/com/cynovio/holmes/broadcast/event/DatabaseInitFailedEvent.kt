/*
 * Marker interface with no members; implementers are recognised by type alone.
 */
package com.cynovio.holmes.broadcast.event

interface DatabaseInitFailedEvent
