/*
 * Gson calls deserialize for each Date value. A null element or blank text gives null instead of
 * an exception. Text the fixed pattern rejects falls through to DateTimeUtil.parseDate, and its
 * result is returned as is.
 */
package com.cynovio.holmes.api

import com.cynovio.holmes.util.DateTimeUtil
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reads dates written by [DateSerializer]; other forms (the web's dates, epoch millis) go through
 * [DateTimeUtil.parseDate].
 */
class DateDeserializer : JsonDeserializer<Date> {
    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): Date? {
        val value = json?.asString
        if (value.isNullOrBlank()) return null
        return try {
            // SimpleDateFormat is not thread-safe, so each call makes its own; parsing uses the
            // default locale.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS ZZZZZ", Locale.getDefault()).parse(value)
        } catch (e: ParseException) {
            DateTimeUtil.parseDate(value)
        }
    }
}
