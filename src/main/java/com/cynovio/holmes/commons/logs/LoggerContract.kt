/*
 * Filters log calls against a minimum level fixed at construction and forwards the ones that pass
 * to the subclass's log implementation. Each open helper picks its own level, checks it with
 * shouldLog and only then calls log, so log never sees messages below the threshold unless a
 * subclass overrides those helpers.
 */
package com.cynovio.holmes.commons.logs

abstract class LoggerContract(private val currentLogLevel: LogLevel) {
    val TAG_DEVICE_INFO = "DeviceInfo"
    val TAG_EVENT = "Event"
    /**
     * Keeps a message whose numeric level is at least the configured one, so raising
     * currentLogLevel silences every lower level at once.
     */
    private fun shouldLog(level: LogLevel): Boolean {
        return level.level >= currentLogLevel.level
    }

    abstract fun log(level: LogLevel, tag: String, msg: String?, throwable: Throwable? = null)

    open fun i(tag: String, msg: String, throwable: Throwable? = null) {
        val level = LogLevel.INFO
        if (shouldLog(level)) {
            log(level, tag, msg, throwable)
        }
    }

    open fun e(tag: String, msg: String, throwable: Throwable? = null) {
        val level = LogLevel.ERROR
        if (shouldLog(level)) {
            log(level, tag, msg, throwable)
        }
    }

    open fun w(tag: String, msg: String, throwable: Throwable? = null) {
        val level = LogLevel.WARNING
        if (shouldLog(level)) {
            log(level, tag, msg, throwable)
        }
    }

    open fun d(tag: String, msg: String, throwable: Throwable? = null) {
        val level = LogLevel.DEBUG
        if (shouldLog(level)) {
            log(level, tag, msg, throwable)
        }
    }

    /**
     * Logged at DEBUG under TAG_EVENT; a null details value is rendered as the text null by the
     * string template.
     */
    open fun event(event: String, details: String?) {
        val level = LogLevel.DEBUG
        if (shouldLog(level)) {
            log(level, TAG_EVENT, "$event : $details")
        }
    }

    open fun setDeviceInfo(key: String, value: String) {
        val level = LogLevel.INFO
        if (shouldLog(level)) {
            log(level, TAG_DEVICE_INFO, "$key : $value")
        }
    }
}
