package com.cynovio.holmes.commons.logs

/**
 * Fans each call out to groupLoggers. allLoggers also holds loggers reached only through get,
 * remove or logErrorTo.
 */
object Logger {

    val groupLoggers = arrayListOf<LoggerContract>()
    val allLoggers = arrayListOf<LoggerContract>()
    private val blackList = mutableListOf<BlackListEntry>()

    var currentLogLevel = LogLevel.INFO

    /**
     * A logger already present, by equality, is ignored. A null isAGroupLogger registers it as a
     * non-group logger.
     */
    fun addLogger(logger: LoggerContract, isAGroupLogger: Boolean? = true) {
        if (!allLoggers.contains(logger)) {
            allLoggers.add(logger)
            if (isAGroupLogger == true) groupLoggers.add(logger)
        }
    }

    /**
     * Removes every logger of type T. The result reflects allLoggers only.
     */
    inline fun <reified T : LoggerContract> remove(): Boolean {
        groupLoggers.removeAll { loggerContract -> loggerContract is T }
        return allLoggers.removeAll { loggerContract -> loggerContract is T }
    }

    inline
    fun <reified T : LoggerContract> get(): T? {
        // When several loggers share type T, the most recently added one is returned.
        return allLoggers.lastOrNull { it is T } as? T
    }

    /**
     * A blacklist entry blocks its tag at its own level and every lower level. An entry at WARN
     * blocks DEBUG to WARN but lets higher levels through. The default maxLevel blocks everything
     * for that tag.
     */
    fun shouldLog(tag: String, logLevel: LogLevel): Boolean {
        return (
                logLevel.level >= currentLogLevel.level)
                &&
                (blackList.firstOrNull { it.tag == tag && it.logLevel.level >= logLevel.level } == null)
    }

    fun d(tag: String, msg: String, err: Throwable? = null) {
        groupLoggers.forEach { it.d(tag, msg, err) }
    }

    /**
     * String.format uses the default locale and throws if msg and args do not match.
     */
    fun d(tag: String, msg: String, vararg args: Any?) {
        groupLoggers.forEach {
            it.d(tag, String.format(msg, *args))
        }
    }

    fun event(event: String, msg: String? = null) {
        groupLoggers.forEach { it.event(event, msg) }
    }

    fun e(tag: String, msg: String, err: Throwable? = null) {
        groupLoggers.forEach { it.e(tag, msg, err) }
    }

    fun i(tag: String, msg: String, err: Throwable? = null) {
        groupLoggers.forEach { it.i(tag, msg, err) }
    }

    fun i(tag: String, msg: String, vararg args: Any?) {
        groupLoggers.forEach {
            it.i(tag, String.format(msg, *args))
        }
    }

    fun w(tag: String, msg: String, err: Throwable? = null) {
        groupLoggers.forEach { it.w(tag, msg, err) }
    }

    /**
     * Only the last logger of type T gets the error, whether or not it is a group logger.
     */
    inline fun <reified T : LoggerContract> logErrorTo(tag: String, msg: String, err: Throwable?) {
        (allLoggers.lastOrNull { it is T } as? T)?.e(tag, msg, err)
    }

    fun setDeviceInfo(tag: String, deviceInfo: String?) {
        if (deviceInfo == null) return
        groupLoggers.forEach { it.setDeviceInfo(tag, deviceInfo) }
    }

    fun getFileLogger(): FileLogger? {
        return allLoggers.findLast { it is FileLogger } as? FileLogger
    }

    /**
     * Entries only accumulate. Nothing here removes them, and duplicates are kept.
     */
    fun skipLoggingFor(tag: String, logLevel: LogLevel = LogLevel.maxLevel) {
        blackList.add(BlackListEntry(tag, logLevel))
    }

    class BlackListEntry(val tag: String, val logLevel: LogLevel = LogLevel.maxLevel)

    fun logDatabaseError(tag: String, msg: String?) {
        groupLoggers.forEach {
            it.e(tag, "Database Error: $msg")
        }
    }

    fun remove(logger: LoggerContract): Boolean {
        groupLoggers.remove(logger)
        return allLoggers.remove(logger)
    }
}
