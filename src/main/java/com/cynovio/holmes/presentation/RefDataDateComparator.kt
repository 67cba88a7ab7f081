/*
 * Orders reference-data values in time order by parsing each value as a date. It tries a timestamp
 * with a T separator, then one with a space, then a bare date.
 */
package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.refdata.RefDataValue
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Locale

class RefDataDateComparator : Comparator<RefDataValue> {

    // Missing or unparseable dates count as 0 (the epoch)
    private fun parseDate(s: String?): Long {
        if (s != null) {
            for (pattern in arrayOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")) {
                try {
                    // The first pattern that parses wins. A value holding only year, month and day
                    // fails the first two patterns and parses as midnight in the default time
                    // zone.
                    return SimpleDateFormat(pattern, Locale.US).parse(s)!!.time
                } catch (e: ParseException) {
                }
            }
        }
        return 0L
    }

    override fun compare(lhs: RefDataValue, rhs: RefDataValue): Int =
            java.lang.Long.compare(parseDate(lhs.value), parseDate(rhs.value))
}
