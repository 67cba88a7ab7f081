package com.cynovio.holmes.model

/**
 * Defaults used when no values are supplied: one file of 10000, logging off.
 */
class LogParams {
    val maxLogFiles: Long = 1
    val maxLogFileSize: Long = 10000

    val logFileEnabled: Boolean = false
    val logLevel: Int = 0

    // To be able to use Bugfender
    val bugfenderKey = "YOUR_BUGFENDER_KEY"

}
