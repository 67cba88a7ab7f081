/*
 * Data class event wrapping one Field, compared by that field alone.
 */
package com.cynovio.holmes.broadcast.event

import com.cynovio.holmes.widget.Field

data class RefDataSearchEvent(val formField: Field)
