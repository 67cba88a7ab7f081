/*
 * Shared contract for events that carry a single FormFieldUpdate.
 */
package com.cynovio.holmes.broadcast.event

interface FormFieldUpdateEvent {
    val update: FormFieldUpdate
}
