/*
 * Two change kinds; FormFieldValueChangeEvent uses CALCULATION unless told otherwise.
 */
package com.cynovio.holmes.broadcast.event

enum class ChangeEventType {
    REF_DATA,
    CALCULATION
}
