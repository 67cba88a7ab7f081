/*
 * Resolves Android string and drawable resource ids by name within the app's own package.
 * getString logs the name and returns a fixed fallback text when lookup fails.
 */
package com.cynovio.holmes.commons.util

import android.content.Context

import com.cynovio.holmes.commons.logs.Logger

object ResourceUtil {
    internal val TAG = ResourceUtil::class.java.name

    private var RES_STRING = "string"
    private var RES_DRAWABLE = "drawable"

    /**
     * getIdentifier returns 0 for an unknown name; -1 comes only from an exception.
     */
    private fun getResId(context: Context, type: String, name: String): Int = try {
        context.resources.getIdentifier(name, type, context.packageName)
    } catch (e: Exception) {
        -1
    }

    fun getDrawableResId(context: Context, name: String): Int = getResId(context, RES_DRAWABLE, name)

    /**
     * An id of 0 or -1 makes Context.getString throw, which routes to the catch block.
     */
    fun getString(context: Context, name: String): String = try {
        context.getString(getStringResId(context, name))
    } catch (e: Exception) {
        Logger.e(TAG, "Unknown web message: $name")
        "Unknown web message"
    }

    fun getStringResId(context: Context, name: String): Int = getResId(context, RES_STRING, name)
}
