/*
 * Gson serializer that writes each Date as a string: date, time with milliseconds, a space, then
 * the numeric zone offset, formatted in the device's default time zone and locale.
 */
package com.cynovio.holmes.api

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateSerializer : JsonSerializer<Date> {
    override fun serialize(src: Date?,
                  typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        // A null Date produces no element at all rather than a formatted string.
        if (src == null)
            return null
        val f = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZZZ", Locale.getDefault())
        f.timeZone = TimeZone.getDefault()
        return JsonPrimitive(f.format(src))
    }
}
