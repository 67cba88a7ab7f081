/*
 * Field indicators, coded from 1.
 */
package com.cynovio.holmes.model

enum class FormFieldIndicator constructor(val value: Int) {
    DueDate(1),
    DispatchAddress(2);

    companion object {
        /**
         * Maps a code to a constant by its position in the declaration: 1 gives DueDate, 2 gives
         * DispatchAddress, and 0 or 3 gives null. This works only while the constants stay
         * declared in order of their codes, starting at 1.
         */
        fun fromInt(value: Int): FormFieldIndicator? {
            val index = value - 1
            if (index >= 0 && index <= values().size - 1) {
                return values()[index]
            } else {
                return null
            }
        }
    }
}
