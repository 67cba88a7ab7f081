/*
 * Converts dates and times between the app's string formats and java.util.Date, using
 * SimpleDateFormat for most patterns and Joda-Time for ISO offsets and zone-free calendar days.
 * parseDate is the general reader: it tries epoch millis, offsets, fractions and then several
 * patterns in turn, and toWebUiDateFormat prints its result with the UTC-bound
 * WEB_UI_DATE_FORMATTER. The formatter fields are single shared instances, except
 * TIME_FORMAT_UTC_12H and TIME_FORMAT_UTC_24H, which build a new instance on each access. The
 * NoTimezone methods go through LocalDate, so they keep the calendar day in the device's default
 * zone.
 */
package com.cynovio.holmes.util

import android.annotation.SuppressLint
import android.text.format.DateUtils

import com.cynovio.holmes.commons.logs.Logger

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat

object DateTimeUtil {
    private const val TIME_FORMAT_24H_PATTERN = "HH:mm"
    private const val TIME_FORMAT_12H_PATTERN = "hh:mm a"
    const val ISO_8601_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZZZ"
    const val MOBILE_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss"
    const val MOBILE_DATE_TIME_FORMAT_UI = "yyyy-MM-dd HH:mm"
    const val MOBILE_DATE_TIME_12H = "MMM dd, yyyy hh:mm:ss aaa"
    const val MOBILE_DATE_TIME_24H = "MMM dd, yyyy HH:mm:ss"
    const val MOBILE_DATE_TIME_DB = "yyyy-MM-dd HH:mm:ss"
    const val WEB_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS"
    private const val MOBILE_MONTH_AND_DAY_FORMAT = "MMM dd"
    private const val MOBILE_DAY_OF_MONTH_FORMAT = "EEE"
    private const val MOBILE_UI_TIME_FORMAT = "HH:mm:ss"
    private const val MOBILE_DUE_DATE_FORMAT = "E d-MMM-yy"
    private const val MOBILE_IDENTIFIER_DATE_FORMAT = "ddMMMyy-HHmmss"
    private const val WEB_UI_DATE_FORMAT = "MMM dd, yyyy"
    private const val WEB_DB_DATE_FORMAT = "yyyy-MM-dd"

    private const val WEB_DATETIME_CONFIG_FORMAT = "E MMM dd, yyyy HH:mm:ss"

    const val SECOND_IN_MILLIS = DateUtils.SECOND_IN_MILLIS
    private const val MINUTE_IN_MILLIS = DateUtils.MINUTE_IN_MILLIS
    private const val HOUR_IN_MILLIS = DateUtils.HOUR_IN_MILLIS
    private const val DAY_IN_MILLIS = DateUtils.DAY_IN_MILLIS

    /**
     * These formatters use the device's default time zone; only WEB_UI_DATE_FORMATTER and
     * WEB_DATE_FORMATTER are fixed to UTC.
     */
    val DAY_OF_MONTH_FORMAT: DateFormat = SimpleDateFormat(MOBILE_DAY_OF_MONTH_FORMAT, Locale.getDefault())
    val MONTH_AND_DAY_FORMAT: DateFormat = SimpleDateFormat(MOBILE_MONTH_AND_DAY_FORMAT, Locale.getDefault())
    val MOBILE_DATE_FORMAT: DateFormat = SimpleDateFormat(MOBILE_DATE_TIME_FORMAT_UI, Locale.getDefault())
    val MOBILE_DATE_TIME_FORMAT: DateFormat = SimpleDateFormat(MOBILE_DATE_TIME_DB, Locale.getDefault())
    val MOBILE_DATE_IDENTIFIER: DateFormat = SimpleDateFormat(MOBILE_IDENTIFIER_DATE_FORMAT, Locale.getDefault())
    val WEB_UI_DATE_FORMATTER = SimpleDateFormat(WEB_UI_DATE_FORMAT, Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    val MOBILE_UI_TIME_FORMATTER = SimpleDateFormat(MOBILE_UI_TIME_FORMAT, Locale.getDefault())
    val MOBILE_DUE_DATE_FORMATTER = SimpleDateFormat(MOBILE_DUE_DATE_FORMAT, Locale.getDefault())
    val WEB_DATE_FORMATTER = SimpleDateFormat(WEB_DB_DATE_FORMAT, Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    val WEB_DATETIME_CONFIG_FORMATTER =
                 SimpleDateFormat(WEB_DATETIME_CONFIG_FORMAT, Locale.getDefault())

    /**
     * A getter, so each read returns a fresh formatter whose time zone a caller can set without
     * affecting anyone else.
     */
    val TIME_FORMAT_UTC_12H: DateFormat
        get() = SimpleDateFormat(TIME_FORMAT_12H_PATTERN, Locale.getDefault())

    val TIME_FORMAT_UTC_24H: DateFormat
        get() = SimpleDateFormat(TIME_FORMAT_24H_PATTERN, Locale.getDefault())

    private val TAG = DateTimeUtil::class.java.simpleName

    /**
     * Returns the current moment again on every read.
     */
    val dateAndConvertToWebformatToDate: Date
             get() {
             val calendar = Calendar.getInstance()
          return calendar.time
        }

    var DATE_TIME_TOKEN_SEPARATOR = " "


    /**
     * Non-lenient, so out-of-range fields such as month 13 fail. parse(String) reads from the
     * start and accepts trailing text, so a string longer than the pattern can still pass.
     */
    private fun isDateValid(strDate: String, pattern: String): Boolean {

        val simpleDate = SimpleDateFormat(pattern)
          simpleDate.isLenient = false
            try {
                simpleDate.parse(strDate)
            } catch (e: ParseException) {

                return false
            }



         return true

    }

    /**
     * Sets the time zone on the shared WEB_DATETIME_CONFIG_FORMATTER itself, so after the first
     * call every user of that field formats in UTC.
     */
    fun convertDateToStringUTCFormat(date: Date): String {
        val df = WEB_DATETIME_CONFIG_FORMATTER
        df.timeZone = TimeZone.getTimeZone("UTC")
        return df.format(date)
    }

    /**
     * time is an elapsed span in milliseconds. Example: 5,400,000 ms gives minutes 30, hours 1,
     * days 0, so the result is "an hour ago". Whole hours take priority over minutes.
     */
    fun getMessageTimeStamp(time: Long, timeStamp: Date): String {
        val minutes = (time / MINUTE_IN_MILLIS % 60).toInt()
        val hours = (time / HOUR_IN_MILLIS % 24).toInt()
        val days = (time / DAY_IN_MILLIS).toInt()

        return when {

            // hours is reduced modulo 24, so it is never above 23; in effect days alone chooses
            // between relative text and the formatted timeStamp.
            hours <= 23 && days <= 0 -> when {
                hours == 1 -> "an hour ago"
                hours > 1 -> "$hours hours ago"
                minutes == 1 -> "a minute ago"
                minutes > 1 -> "$minutes minutes ago"
                else -> "Just now"
            }
            else -> MOBILE_DATE_FORMAT.format(timeStamp)

        }
    }

    /**
     * True for null or ""; a string of spaces counts as set.
     */
    fun isUnsetDate(isoDate: String?): Boolean {
        val value = isoDate ?: ""
        return value.isEmpty()
    }

    fun isUnsetDateTime(isoDateTime: String?): Boolean {
        val value = isoDateTime ?: ""
        return value.isEmpty()
    }

    fun isUnsetTime(isoTime: String?): Boolean {
        val value = isoTime ?: ""
        return value.isEmpty()
    }


    /**
     * Returns null for blank input or a ParseException. The format variable only feeds the warning
     * log.
     */
    fun parseDate(dateToParse: String): Date? {
        var date = dateToParse

        if (date.isBlank()) {
            return null
        }

        var format: String = MOBILE_DATE_TIME
        try {

            var dateFormat : SimpleDateFormat  = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US) 
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            // A plain number is read as epoch millis and rewritten as a UTC day, so it ends in the
            // date-only branch below. Example: "86400000" becomes "1970-01-02", which parses to
            // midnight UTC; the time of day is dropped.
            val longDate = date.toLongOrNull(10)
            if (longDate != null) {

                //convert TimeStamp based date to string format
                dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")

                date = dateFormat.format(Date(longDate))
            }

            when {

                // "+" only appears in an offset suffix; an ISO string is read with its offset,
                // else the suffix is cut off and the rest is parsed as "yyyy-MM-dd'T'HH:mm:ss" in UTC.
                date.indexOf('+') > -1 -> {
                    // runCatching also absorbs whatever Joda throws, so a failed ISO read falls
                    // through to the cut-and-parse path.
                    val offsetDate = runCatching { DateTime.parse(date).toDate() }.getOrNull()
                    if (offsetDate != null) return offsetDate
                    date = parseDate(date, '+')
                    return dateFormat.parse(date)
                }

                // The fraction is removed, or for strings longer than 23 characters it is kept and
                // ignored as trailing text. Example: "2020-01-02T03:04:05.1" becomes
                // "2020-01-02T03:04:05".
                date.indexOf('.') > -1 -> {
                    date = parseDate(date, '.')
                    return dateFormat.parse(date)
                }

                // A full date-time without fraction or offset keeps its time of day.
                isDateValid(date, MOBILE_DATE_TIME) -> {
                    return dateFormat.parse(date)
                }

                // Reached only after the full date-time check fails. Because trailing text is
                // accepted, this check would also pass a full date-time, so it must stay second.
                isDateValid(date, WEB_DB_DATE_FORMAT) -> {

                    format = WEB_DB_DATE_FORMAT
                    dateFormat = SimpleDateFormat(WEB_DB_DATE_FORMAT, Locale.US)
                    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                    return dateFormat.parse(date)

                }

                else -> {

                    // The fallback for anything else, such as "Jan 02, 2020", read with US month
                    // names; if this fails too, the ParseException leads to null.
                    format = WEB_UI_DATE_FORMAT
                    dateFormat = SimpleDateFormat(WEB_UI_DATE_FORMAT, Locale.US)
                    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                    return dateFormat.parse(date)
                }
            }

        } catch (e: ParseException) {
            Logger.w(TAG, "Error parsing date, date : $date, format :$format")
        }

        return null
    }


    fun parseDateTime(dateToParse: String): Date? {
        var date = dateToParse

        if (date.isBlank()) {
            return null
        }
        var format = MOBILE_DATE_TIME_DB

        // Unlike parseDate, no time zone is set, so the text is read in the device's default zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        try {
            return dateFormat.parse(date)
        } catch (e: ParseException) {
            Logger.w(TAG, "Error parsing date, date : $date, format :$format")

        }

        return null
    }

    @SuppressLint("SimpleDateFormat")
    fun parseTimeStamp(dateToParse: String?): Date {
        var date: Date? = null
        try {
            if (dateToParse != null) {
                // ISO 8601 with or without milliseconds; an offset such as "-06:00" (also after a
                // space) or "Z" is applied, and a string without one is read as UTC.
                date = ISODateTimeFormat.dateTimeParser().withZoneUTC().parseDateTime(dateToParse.replace(" ", "")).toDate()
            }

        } catch (e: IllegalArgumentException) {

            Logger.w(TAG, "error parsing date: " + dateToParse!!)
        }

        if (date == null) {
            date = Date()
        }

        return date
    }

    fun parseWebDbDateNoTimezone(dateToParse: String): Date {
        val dateFormatter = DateTimeFormat.forPattern(WEB_DB_DATE_FORMAT)
        val localDate = LocalDate.parse(dateToParse, dateFormatter)
        // toDate gives midnight of that day in the default zone.
        return localDate.toDate()
    }

    fun parseWebDbDateTimeNoTimezone(dateTimeToParse: String): Date {
        // The time part is parsed but dropped by LocalDate. Example: "2021-03-04 15:30" gives 4
        // March at local midnight.
        val dateFormatter = DateTimeFormat.forPattern(MOBILE_DATE_TIME_FORMAT_UI)
        val localDate = LocalDate.parse(dateTimeToParse, dateFormatter)
        return localDate.toDate()
    }

    fun parseWebUiDateNoTimezone(dateToParse: String): Date {
        val dateFormatter = DateTimeFormat.forPattern(WEB_UI_DATE_FORMAT)
        val localDate = LocalDate.parse(dateToParse, dateFormatter)
        return localDate.toDate()
    }


    fun toMobileDateFormat(date: Date?): String? {
        return if (date != null) {
            // Formats in the default zone with a new formatter per call; null in gives null out.
            SimpleDateFormat(MOBILE_DATE_TIME_DB).format(date)
        } else {
            null
        }
    }

    /**
     * The TIME_FORMAT getters return new instances, so setting timeZone here affects only this
     * call.
     */
    fun toTimeFormat(date: Date, use24HourTime: Boolean, timeZone: TimeZone): String {
        return if (use24HourTime) {
            val timeFormat24h = TIME_FORMAT_UTC_24H
            timeFormat24h.timeZone = timeZone
            timeFormat24h.format(date)
        } else {
            val timeFormat12h = TIME_FORMAT_UTC_12H
            timeFormat12h.timeZone = timeZone
            timeFormat12h.format(date)
        }
    }

    /**
     * Formatting in UTC means millis is treated as a time of day from the epoch. Example:
     * 3,600,000 gives "01:00", or "01:00 AM" in 12-hour form in an English locale.
     */
    fun toTimeFormatFromMilli(millis: Long, use24HourTime: Boolean): String {
        val date = Date(millis)
        val timeZone = TimeZone.getTimeZone("UTC")
        return toTimeFormat(date, use24HourTime, timeZone)
    }

    fun toTimeFormatFromSeconds(seconds: Long?, use24HourTime: Boolean): String {
        // A null seconds value counts as 0, giving "00:00" or "12:00 AM".
        val milli = (seconds ?: 0L) * SECOND_IN_MILLIS
        return toTimeFormatFromMilli(milli, use24HourTime)
    }

    /**
     * The parse has no date part, so the result is the time of day counted from the epoch in UTC,
     * as toTimeFormatFromMilli formats it; 0 is returned when parsing fails.
     */
    fun toTimeInMilliseconds(value: String, use24HourTime: Boolean): Long {
        var date: Date? = null
        try {
            date = if (use24HourTime) {
                TIME_FORMAT_UTC_24H.apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(value)
            } else {
                TIME_FORMAT_UTC_12H.apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(value)
            }
        } catch (e: ParseException) {
            Logger.w(TAG, "error parsing time: $value")
        }

        return if (date != null) date.time else 0L
    }

    fun toWebDBFormatNoTimezone(date: Date): String {
        val formatter = DateTimeFormat.forPattern(WEB_DB_DATE_FORMAT)
        // fromDateFields takes the day in the default zone, so a Date from
        // parseWebDbDateNoTimezone keeps its day.
        return formatter.print(LocalDate.fromDateFields(date))
    }

    fun toWebUiDateFormat(dateToFormat: String): String? {
        // parseDate reads date-only text as UTC midnight, and the UTC formatter prints that same
        // day back.
        val date = parseDate(dateToFormat)
        return if (date != null)
            WEB_UI_DATE_FORMATTER.format(date)
        else
            null
    }

    fun toWebUiFormatNoTimeZone(dbDate: String): String {
        val date = parseWebDbDateNoTimezone(dbDate)
        return toWebUiFormatNoTimezone(date)
    }

    fun toWebUiFormatNoTimezone(date: LocalDate): String {
        val utilDate = date.toDate()
        return toWebUiFormatNoTimezone(utilDate)
    }

    /**
     * Pairs with LocalDate.toDate, both working in the default zone, so the calendar day survives
     * the round trip.
     */
    fun toWebUiFormatNoTimezone(date: Date): String {
        val formatter = DateTimeFormat.forPattern(WEB_UI_DATE_FORMAT)
        return formatter.print(LocalDate.fromDateFields(date))
    }

    fun toWebUiDateFormat(date: Date?): String? {
        return if (date != null) {
            WEB_UI_DATE_FORMATTER.format(date)
        } else {
            null
        }
    }

    /**
     * Converts UI text such as "Jan 02, 2020" to "2020-01-02" through a LocalDate.
     */
    fun toWebDBFormatNoTimezone(uiDate: String): String {
        val date = parseWebUiDateNoTimezone(uiDate)
        return toWebDBFormatNoTimezone(date)
    }

    // Cuts the date to millisecond length, or at the last delimiter when shorter
    private fun parseDate(dateToParse: String, delimiter: Char): String {
        var date = dateToParse
        if (date.lastIndexOf(delimiter) > -1) {
            // Example: "2020-01-02T03:04:05+05:30" has 25 characters and becomes
            // "2020-01-02T03:04:05+05"; the caller's parse then ignores the "+05" as trailing
            // text.
            if (date.length > 23) {
                date = date.substring(0, 23)
            } else {
                val trimIndex = date.lastIndexOf(delimiter)
                date = date.substring(0, trimIndex)
            }
        }
        return date
    }
}
