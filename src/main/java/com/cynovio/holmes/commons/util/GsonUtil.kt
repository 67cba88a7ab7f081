/*
 * Converts between JSON and Kotlin values with one shared Gson instance. String-list, string-array
 * and string-map readers return null on null, empty or unparsable input and log the failure.
 * Generic readers and writers build their Type from reified TypeTokens. When a non-empty
 * type-adapter map is given, they build a new Gson with those adapters for that single call.
 */
package com.cynovio.holmes.commons.util

import com.cynovio.holmes.commons.logs.Logger
import com.google.common.reflect.TypeToken
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Type

object GsonUtil {
    /**
     * Anonymous TypeToken subclasses keep the generic type arguments, so Gson gets List<String>
     * and not a raw List.
     */
    private val LIST_STRING_TYPE_TOKEN = object : TypeToken<List<String>>() {}
    private val ARRAY_STRING_TYPE_TOKEN = object : TypeToken<Array<String>>() {}
    private val MAP_STRING_TYPE_TOKEN = object : TypeToken<Map<String, String>>() {}
    /**
     * listFromJson treats exactly this text as an empty list without parsing it.
     */
    val EMPTY_JSON_STRING = "[]"

    val gson = Gson()

    fun fromJsonList(value: String?): List<String>? {
        if (value == null || value.isEmpty()) return null
        return try {
            gson.fromJson<List<String>>(value, LIST_STRING_TYPE_TOKEN.type)
        } catch (e: Exception) {
            // Inside the object, javaClass is GsonUtil's class, so the tag matches the one used by
            // the other methods.
            Logger.e("${javaClass.simpleName}", "Error encountered on content conversion (fromJsonList): $e")
            null
        }
    }

    fun toStringArray(value: String?): Array<String>? {
        if (value == null || value.isEmpty()) return null
        return try {
            gson.fromJson<Array<String>>(value, ARRAY_STRING_TYPE_TOKEN.type)
        } catch (e: Exception) {
            Logger.e("${javaClass.simpleName}", "Error encountered on content conversion (toStringArray): $e")
            null
        }
    }

    fun fromJsonMap(value: String?): Map<String, String>? {
        if (value == null || value.isEmpty()) return null
        return try {
            gson.fromJson<Map<String, String>>(value, MAP_STRING_TYPE_TOKEN.type)
        } catch (e: Exception) {
            Logger.e("${javaClass.simpleName}", "Error encountered on content conversion (fromJsonMap): $e")
            null
        }
    }

    /**
     * Converts a JSON string into an object.
     *
     * @param json   the JSON to convert
     * @param typeAdapters Optional Map(Type, TypeAdapter), allowing to define custom TypeAdapter.
     * @return the converted object
     */
    inline fun <reified T> fromJson(json: String?, typeAdapters: Map<Type, Any>? = null): T? {
        // T is reified, so the TypeToken captures the caller's full generic type. Any parse or
        // adapter error is logged and becomes null rather than propagating.
        try {
            val type = object : TypeToken<T>() {}.type
            return if (typeAdapters != null && typeAdapters.isNotEmpty()) {
                GsonBuilder().run {
                    // Each map key is the Type to adapt and each value is passed unchecked to
                    // registerTypeAdapter. A new Gson is created on every call with adapters.
                    typeAdapters.entries.forEach { e -> registerTypeAdapter(e.key, e.value) }
                    create()
                }.fromJson<T>(json, type)
            } else
                gson.fromJson<T>(json, type)
        } catch (e: java.lang.Exception) {
            Logger.e(GsonUtil::class.java.simpleName, "Error encountered on content conversion (fromJson): $e")
        }
        return null
    }

    /**
     * Converts an object to JSON format
     *
     * @param object  the object to serialize
     * @return Serialized value string
     */
    inline fun <reified T> toJson(`object`: T?, typeAdapters: Map<Type, Any>? = null): String? {
        // This writer has no try/catch, so serialization exceptions reach the caller. Without a
        // type argument, Gson uses the object's runtime class.
        `object` ?: return null
        return (if (typeAdapters != null && typeAdapters.isNotEmpty()) {
            GsonBuilder().run {
                typeAdapters.entries.forEach { e -> registerTypeAdapter(e.key, e.value) }
                create()
            }.toJson(`object`)
        } else
            gson.toJson(`object`))
    }

    fun toJson(value: List<String>?): String? {
        value ?: return null
        // Serializes with the List<String> token so the element type is explicit.
        return gson.toJson(value, LIST_STRING_TYPE_TOKEN.type)
    }

    fun toJson(value: Array<String>?): String? {
        value ?: return null
        return gson.toJson(value, Array<String>::class.java)
    }

    inline fun <reified T> toJson(value: T): String? {
        // Uses the static reified type, not the runtime class. Unlike its siblings, it does not
        // return early on null.
        return gson.toJson(value, object : TypeToken<T>() {}.type)
    }

    /**
     * A null value or null type returns null instead of JSON.
     */
    fun toJson(value: Any?, type: Type?): String? {
        value ?: return null
        type ?: return null
        return gson.toJson(value, type)
    }

    fun toJson(value: Any?, type: Class<*>?): String? {
        value ?: return null
        type ?: return null
        return gson.toJson(value, type)
    }

    fun <T> listFromJson(value: String?, cls: Class<Array<T>>?): List<T> {
        // Null, blank or "[]" input, or a null class, all give an empty list. Otherwise Gson
        // parses into an array of the class, e.g. ["a","b"] with Array<String> gives
        // listOf("a","b"). Parse errors are logged and give an empty list.
        if (value == null || value.isBlank() || cls == null || value == EMPTY_JSON_STRING) return emptyList()
        return try {
            return listOf(*gson.fromJson(value, cls))
        } catch (e: Exception) {
            Logger.e(GsonUtil::class.java.simpleName, "Error encountered on content conversion (listFromJson): $e")
            emptyList()
        }
    }

    fun <T> fromJson(json: String?, cls: Class<T>?, typeAdapters: Map<Type, Any>? = null): T? {
        // Null or blank JSON and a null class return null. Parse errors are not caught here and
        // propagate, unlike the reified fromJson.
        if (json.isNullOrBlank()) return null
        cls ?: return null
        return (if (typeAdapters != null && typeAdapters.isNotEmpty()) {
            GsonBuilder().run {
                typeAdapters.entries.forEach { e ->
                    registerTypeAdapter(e.key, e.value)
                }
                create()
            }.fromJson(json, cls)
        } else
            gson.fromJson(json, cls))
    }
}
