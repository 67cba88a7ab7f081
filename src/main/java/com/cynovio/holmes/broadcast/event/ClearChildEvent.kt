/*
 * Data class event wrapping one Field; equality and hashing follow it.
 */
package com.cynovio.holmes.broadcast.event

import com.cynovio.holmes.widget.Field

data class ClearChildEvent(val formField: Field)
