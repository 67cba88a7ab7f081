/*
 * Wraps one Field, shaped like RefDataSearchEvent but a separate event type.
 */
package com.cynovio.holmes.broadcast.event

import com.cynovio.holmes.widget.Field

data class RefDataSelectedEvent(val formField: Field)
