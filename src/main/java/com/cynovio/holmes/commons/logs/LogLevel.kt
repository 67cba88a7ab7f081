/*
 * Each level equals its ordinal, from DEBUG 0 to ERROR 3, and maxLevel is ERROR.
 */
package com.cynovio.holmes.commons.logs

/**
 * Log levels in rising order; the remote config picks one by its index.
 */
enum class LogLevel(val level: Int) {
    DEBUG(0), INFO(1), WARNING(2), ERROR(3);

    companion object {
        val maxLevel = ERROR
    }
}
