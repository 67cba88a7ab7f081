/*
 * Holds millisecond time constants and two helpers: orZero maps a null string to 0, and
 * sinceFormatted prints a millisecond duration using its two largest units.
 */
@file:JvmName("NumberUtilKt")

package com.cynovio.holmes.commons.util

const val SECOND_IN_MILLIS = 1000L
const val MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60L
const val HOUR_IN_MILLIS = 60L * MINUTE_IN_MILLIS

/**
 * Only null maps to 0; non-numeric text throws NumberFormatException.
 */
fun String?.orZero(): Int = this?.toInt() ?: 0

fun Long.sinceFormatted(): String {
    var tmp = this
    val ms = (tmp % 1000).toInt()
    tmp /= 1000
    val seconds = (tmp % 60).toInt()
    tmp /= 60
    val minutes = (tmp % 60).toInt()
    tmp /= 60
    val hours = tmp.toInt()
    // For 3,725,000 ms: hours 1 and minutes 2 give "1h and 2m". For 999 ms, every unit above
    // milliseconds is 0, so the result is "999ms".
    val result = when {
        hours > 0 -> "${hours}h and ${minutes}m"
        minutes > 0 -> "${minutes}m and ${seconds}s"
        seconds > 0 -> "${seconds}s and ${ms}ms"
        else -> "${this}ms"
    }
    return result
}
