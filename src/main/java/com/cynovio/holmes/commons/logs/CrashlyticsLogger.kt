package com.cynovio.holmes.commons.logs

import android.util.Log
import java.util.Date
import k.g.a.a_2
import k.g.a.d.e0
import k.g.a.d.f0
import k.g.a.d.m_2
import n.a.a.a.f_2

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
            LogLevel.DEBUG -> a_2.D(Log.DEBUG, tag, message)
            LogLevel.INFO -> a_2.D(Log.INFO, tag, message)
            LogLevel.WARNING -> a_2.D(Log.WARN, tag, message)
            LogLevel.ERROR -> a_2.D(Log.ERROR, tag, message)
        }
        throwable?.let {
            // Records the throwable as a non-fatal exception
            a_2.A()
            val core = a_2.C().l
            // Nothing is recorded when the core is disabled or not yet initialised; the check's
            // string is the text used in its warning.
            if (!core.s && f0.L("prior to logging exceptions.")) {
                val controller = core.q
                val thread = Thread.currentThread()
                val date = Date()
                controller.k_4.a(e0(controller, date, thread, throwable))
            }
        }
    }

    override fun setDeviceInfo(key: String, value: String) {
        a_2.A()
        val core = a_2.C().l
        if (!core.s && f0.L("prior to setting keys.")) {
            val attributeKey = f0.Q(key)
            // At most 64 custom attributes are kept; updating an existing key is still allowed at
            // the limit, while a new key is dropped with only a debug message.
            if (core.m.size >= 64 && !core.m.containsKey(attributeKey)) {
                if (f_2.c().a(3)) {
                    Log.d("CrashlyticsCore", "Exceeded maximum number of custom attributes (64)", null)
                }
            } else {
                val attributeValue = f0.Q(value)
                core.m.put(attributeKey, attributeValue)
                val controller = core.q
                val attributes = core.m
                // The full attribute map is handed to the controller's executor, so the stored set
                // is rewritten on each change.
                controller.k_4.b(m_2(controller, attributes))
            }
        }
    }
}
