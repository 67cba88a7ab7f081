package com.cynovio.holmes.commons.logs

import android.util.Log
import com.crashlytics.android.Crashlytics

/**
 * A Logger for writing in Crashlytics.
 *
 * @param currentLogLevel The current log level. See [LogLevel]
 */
class CrashlyticsLogger(currentLogLevel: LogLevel) : LoggerContract(currentLogLevel) {

    /**
     * Every message is added to the crash log with the matching Android priority; the throwable is
     * recorded separately as a non-fatal.
     */
    override fun log(logLevel: LogLevel, tag: String, message: String?, throwable: Throwable?) {
        when (logLevel) {
            LogLevel.DEBUG -> Crashlytics.log(Log.DEBUG, tag, message)
            LogLevel.INFO -> Crashlytics.log(Log.INFO, tag, message)
            LogLevel.WARNING -> Crashlytics.log(Log.WARN, tag, message)
            LogLevel.ERROR -> Crashlytics.log(Log.ERROR, tag, message)
        }
        throwable?.let {
            // Records the throwable as a non-fatal exception
            Crashlytics.logException(it)
        }
    }

    override fun setDeviceInfo(key: String, value: String) {
        Crashlytics.setString(key, value)
    }
}
