/*
 * Packs a nullable Date into one Parcel long, with -1 standing for null.
 */
package com.cynovio.holmes.commons.extensions.parcel

import android.os.Parcel
import java.util.Date

fun Parcel.readDate(): Date? {
    val time = readLong()
    return if (time != -1L) Date(time ) else null
}

fun Parcel.writeDate(date: Date?) {
    writeLong(date?.time ?: -1)
}
