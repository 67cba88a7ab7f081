/*
 * Turns an HTTP error body into a message by parsing it with Gson into a type the caller gives.
 */
package com.cynovio.mpower.presentation.login

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

/**
 * Reads an API error body as [T]; null when the body is not JSON of that form.
 */
inline fun <reified T> String.readErrorResponse(): T? =
        try {
            // The anonymous TypeToken keeps T's full generic type, which is reified at the call
            // site.
            Gson().fromJson<T>(this, object : TypeToken<T>() {}.type)
        } catch (e: JsonParseException) {
            null
        }

/**
 * The message of an API error body: the `message` of [T] when the body is JSON, else the body text.
 */
inline fun <reified T> readErrorResponse(errorBody: String, contentType: String?): String? {
    // A null or non-JSON content type returns the raw body, while application/json goes on to be
    // parsed.
    if (contentType?.contains("json") != true) return errorBody
    // A body that does not parse as T gives null, not the body text.
    val error: Any = errorBody.readErrorResponse<T>() ?: return null
    // T's own declared field named message is read by reflection; getDeclaredField does not find
    // inherited fields.
    return error.javaClass.getDeclaredField("message").run {
        isAccessible = true
        get(error) as String?
    }
}
