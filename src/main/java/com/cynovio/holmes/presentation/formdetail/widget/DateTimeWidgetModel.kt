/*
 * Stores a date-time field as one string, date, separator, time, and splits it for the widget:
 * dateValue gives UI-format date text and timeValue gives HH:mm text. showDatePicker and
 * showTimePicker turn the widget's current texts into a Calendar and post it as an event, from
 * which the widget builds a dialog. setWebTimeFormat formats a picked hour and minute as 24-hour
 * text. validate reports a missing date or time as a JSON map keyed "date" and "time", which the
 * widget's showError reads.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.DateTimeUtil

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class DateTimeWidgetModel(
    formField: FormField,
    isRequired: Boolean,
    taskScreen: String
) : EditableFormWidgetModel(formField, isRequired, taskScreen) {

    /**
     * Parses the whole stored value, not just its date part; on failure it logs and returns null,
     * so the date input shows empty.
     */
    val dateValue: String?
        get() {
            val dateTimeStr = value ?: return null
            try {
                val dateTimeWeb = DateTimeUtil.parseWebDbDateTimeNoTimezone(dateTimeStr)
                return DateTimeUtil.toWebUiFormatNoTimezone(dateTimeWeb)
            } catch (e: Exception) {
                Logger.e(TAG, "Error encountered while parsing DateTime Value: $dateTimeStr. Pattern expected : yyyy-MM-dd HH:mm")
            }
            return null
        }

    val timeValue: String?
        get() {
            // Splits on the separator and parses the time part again with HH:mm, so "9:5" comes
            // back as "09:05"; no time part or a failed parse gives null.
            val dateTime = DateTime.fromString(value ?: return null) ?: return null

            return if (dateTime.time == null) {
                null
            } else try {
                val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                val webTimeFormat = sdf.parse(dateTime.time)
                sdf.format(webTimeFormat)
            } catch (e: ParseException) {
                Logger.w(TAG, e.messageOrClassname())
                null
            }
        }

    /**
     * Returns the class's hash, so every instance of this model has the same hash code.
     */
    override fun hashCode(): Int {
        return hashCode
    }

    /**
     * Sets the hour and minute on the epoch day in UTC and passes the seconds to the 24-hour
     * formatter. Example: 9 and 30 give 34200 seconds.
     */
    fun setWebTimeFormat(hour: Int, minute: Int): String {
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("UTC")
        calendar.timeInMillis = 0
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        val time = calendar.timeInMillis / 1000
        return DateTimeUtil.toTimeFormatFromSeconds(time, true)
    }

    fun showDatePicker(dateStr: String?) {
        val calendar = Calendar.getInstance()
        // With null or empty text the picker opens at the current date; otherwise the UI-format
        // text sets the calendar.
        if (dateStr != null && dateStr.isNotEmpty()) {
            calendar.time = DateTimeUtil.parseWebUiDateNoTimezone(dateStr)
        }
        event.value = FormWidgetEvent.ShowDatePicker(calendar)
    }

    fun showTimePicker(timeStr: String?) {
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("UTC")
        // Null or empty text leaves the calendar at 00:00 UTC; otherwise it is set from the
        // milliseconds of the time text.
        calendar.timeInMillis = 0
        if (timeStr != null && timeStr.isNotEmpty()) {
            calendar.timeInMillis = DateTimeUtil.toTimeInMilliseconds(timeStr, true)
        }
        event.value = FormWidgetEvent.ShowTimePicker(calendar)
    }

    class DateTime private constructor() {
        var date: String? = null
            private set
        var time: String? = null
            private set

        companion object {
            internal fun fromString(dateTime: String): DateTime? {
                if (dateTime.isEmpty()) return null
                // The separator is used as a regex; trailing empty parts are dropped, so text with
                // no separator, or ending in one, has a null time.
                val parts = dateTime.split(DateTimeUtil.DATE_TIME_TOKEN_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }

                val ret = DateTime()
                ret.date = if (parts.isNotEmpty()) parts[0] else null
                ret.time = if (parts.size > 1) parts[1] else null

                return ret
            }
        }
    }

    /**
     * Ignores its argument and checks the stored value through dateValue and timeValue; returns
     * null when the field is optional or both parts are present.
     */
    override fun validate(value: String?): String? {
        if (!isRequired) {
            return null
        }
        val errors = mutableMapOf<String, String>()
        val timeStr = this.timeValue
        val dateStr = dateValue
        if (timeStr == null || timeStr.isEmpty()) {
            errors.put("time", LocationAwareApplication.context.getString(R.string.error_field_required))
        }
        if (dateStr == null || dateStr.isEmpty()) {
            errors.put("date", LocationAwareApplication.context.getString(R.string.error_field_required))
        }
        if (errors.isNotEmpty()) {
            return GsonUtil.toJson(errors, Map::class.java)
        }
        return null
    }

    companion object {

        /**
         * Shared by every instance through the hashCode override.
         */
        val hashCode = DateTimeWidgetModel::class.hashCode()

        val TAG = DateTimeWidgetModel::class.java.simpleName
    }

}
