/*
 * Orders reference-data values by number, parsing each as a double, so "10" sorts after "9".
 */
package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.refdata.RefDataValue
import java.util.Comparator

class RefDataNumericComparator : Comparator<RefDataValue> {

    // Unparseable or missing values count as 0.0
    private fun parseDouble(s: String?): Double {
        var value = 0.0
        if (s != null) {
            try {
                value = java.lang.Double.parseDouble(s)
            } catch (e: NumberFormatException) {
            }

        }
        return value
    }

    override fun compare(lhs: RefDataValue, rhs: RefDataValue): Int {
        // Double.compare gives a total order: "abc" becomes 0.0, so it sorts after "-1" and ties
        // with "0".
        return java.lang.Double.compare(parseDouble(lhs.value), parseDouble(rhs.value))
    }
}
