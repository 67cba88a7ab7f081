/*
 * Wraps android.util.Log with per-level helpers. Debug and verbose calls check Log.isLoggable
 * first, so they are dropped unless that level is enabled for the tag; error, info and warn calls
 * log unconditionally. makeLogTag adds a fixed prefix to a name and cuts the name short so the tag
 * fits the length cap.
 */
package com.cynovio.holmes.commons.util

import android.util.Log

object LogUtils {
    private var LOG_PREFIX = "m2m"

    private var LOG_PREFIX_LENGTH = LOG_PREFIX.length

    /**
     * Upper bound on the tag length that makeLogTag produces.
     */
    private var MAX_LOG_TAG_LENGTH = 23

    fun LOGD(tag: String, message: String) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message)
        }
    }

    fun LOGE(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun LOGI(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun LOGV(tag: String, message: String) {
        if (Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, message)
        }
    }

    fun LOGW(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun makeLogTag(str: String): String {
        // Names longer than cap minus prefix (23 - 3 = 20 chars) keep only their first 19 chars,
        // so a 25-char name gives a 22-char tag, while a 20-char name gives exactly 23.
        return if (str.length > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) LOG_PREFIX + str.substring(
            0,
            MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1
        ) else LOG_PREFIX + str
    }

    fun LOGE(tag: String, message: String, cause: Throwable) {
        Log.e(tag, message, cause)
    }

    fun LOGI(tag: String, message: String, cause: Throwable) {
        Log.i(tag, message, cause)
    }

    fun LOGW(tag: String, message: String, cause: Throwable) {
        Log.w(tag, message, cause)
    }

    /**
     * Don't use this when obfuscating class names!
     */
    fun makeLogTag(cls: Class<*>): String {
        return makeLogTag(cls.simpleName)
    }

    fun LOGD(tag: String, message: String, cause: Throwable) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message, cause)
        }
    }

    fun LOGV(tag: String, message: String, cause: Throwable) {
        if (Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, message, cause)
        }
    }
}
