package com.cynovio.holmes.commons.logs

import android.util.Log

/**
 * Minimal Logger for the video transcoder until commons/logs/Logger.kt comes into the build;
 * delete this file then.
 */
object Logger {
    fun e(tag: String, msg: String, err: Throwable? = null) {
        Log.e(tag, msg, err)
    }
}
