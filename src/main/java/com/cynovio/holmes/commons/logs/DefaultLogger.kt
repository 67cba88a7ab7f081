/*
 * Writes each log call to Android logcat, choosing d, i, w or e from the level and passing tag,
 * message and throwable through unchanged.
 */
package com.cynovio.holmes.commons.logs

import android.util.Log

/**
 * A Logger for writing in the logcat.
 *
 * @property currentLogLevel The current log level. See [LogLevel].
 */
class DefaultLogger(private val currentLogLevel: LogLevel) :
    LoggerContract(currentLogLevel) {

    override fun log(logLevel: LogLevel, tag: String, message: String?, throwable: Throwable?) {
        when (logLevel) {
            LogLevel.DEBUG -> Log.d(tag, message, throwable)
            LogLevel.INFO -> Log.i(tag, message, throwable)
            LogLevel.WARNING -> Log.w(tag, message, throwable)
            LogLevel.ERROR -> Log.e(tag, message, throwable)
        }
    }

    /**
     * All instances are equal and share a constant hash, so collections treat them as one logger.
     */
    override fun equals(other: Any?): Boolean {
        return other is DefaultLogger
    }

    override fun hashCode(): Int {
        return "DefaultLogger".hashCode()
    }
}
