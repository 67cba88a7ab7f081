/*
 * Deserializes OkHttp response bodies into typed objects or lists with a Gson that has
 * DateDeserializer registered for Date. Both methods read the body string, which consumes it, and
 * on any exception they log the error and return null instead of rethrowing. Only handleResponse
 * times and logs its parse duration.
 */
package com.cynovio.holmes.api.request

import com.cynovio.holmes.api.DateDeserializer
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.google.gson.GsonBuilder
import okhttp3.Response
import java.lang.reflect.Type
import java.text.MessageFormat
import java.util.Date

class OkHttpResponseHandler {


    /**
     * Returns null when the response or its body is null, or when parsing fails.
     */
    @Throws(Exception::class)
    fun <C> handleListResponse(response: Response?, type: Type): List<C>? {

        var result: List<C>? = null

        try {
            // string() consumes the body, so the response cannot be read again afterwards.
            val json = response?.body()?.string()

            // A new Gson is built on every call.
            val gson = GsonBuilder()
                .registerTypeAdapter(Date::class.java, DateDeserializer())
                .create()

            result  = gson.fromJson(json, type)
        } catch (e: Exception) {
            Logger.e(TAG, MessageFormat.format("Error processing response with type = {0}: {1}", type.javaClass.simpleName, e.message), e)
        }

        return result
    }


    @Throws(Exception::class)
    fun <V> handleResponse(response: Response?, type: Class<V>): V? {
        var result: V? = null

        val duration = DurationCalculator()
        duration.start()

        try {
            val json = response?.body()?.string()

            val gson = GsonBuilder()
                .registerTypeAdapter(Date::class.java, DateDeserializer())
                .create()

            // The raw Class is used here, so generic types cannot be expressed. Lists go through
            // handleListResponse with a Type instead.
            result = gson.fromJson(json, type)
        } catch (e: Exception) {
            Logger.e(TAG, MessageFormat.format("Error processing response with type = {0}: {1}", type.simpleName, e.message), e)
        }

        // Logged even when parsing failed.
        Logger.d(TAG, "Parsed response in " + (duration.end()).getFormattedTime())

        return result
    }

    companion object {

        private val TAG = OkHttpResponseHandler::class.java.simpleName
    }
}
