/*
 * Maps stored integer rounding codes to java.math RoundingMode values.
 */
package com.cynovio.holmes.model

import java.math.RoundingMode

enum class RoundingType(intValue: Int) {
    NORMAL(0), UP(1), DOWN(2);

    var intValue: Int = intValue
        internal set

    companion object {
        /**
         * 0 gives HALF_UP and 1 gives UP, while every other value, including 2 and unknown codes,
         * falls back to DOWN.
         */
        fun getMode(value: Int): RoundingMode {
            var roundingMode: RoundingMode
            roundingMode = when (value) {
                NORMAL.intValue -> {
                    RoundingMode.HALF_UP
                }
                UP.intValue -> {
                    RoundingMode.UP
                }
                else -> {
                    RoundingMode.DOWN
                }
            }
            return roundingMode
        }
    }
}
