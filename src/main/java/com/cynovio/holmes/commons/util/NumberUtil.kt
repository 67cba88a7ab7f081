/*
 * Checks numeric strings: isNumber accepts whatever BigDecimal parses, and checkIfZero tests a
 * value for zero.
 */
package com.cynovio.holmes.commons.util

import java.math.BigDecimal

object NumberUtil {

    /**
     * A dot selects Double parsing. Other text must parse as Int, so "1e3" throws
     * NumberFormatException.
     */
    fun checkIfZero(value: String) =
        if (value.contains('.')) value.toDouble() == 0.0 else value.toInt() == 0

    fun isNumber(value: String): Boolean {
        try {
            BigDecimal(value)
        } catch (e: NumberFormatException) {
            return false
        }

        return true
    }
}
