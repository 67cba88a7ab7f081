package com.cynovio.holmes.commons.logs

import android.content.Context
import java.io.File

/**
 * A Logger for writing in a file saved in internal storage.
 * The default file size is limited to [MAX_FILE_SIZE].
 *
 * @property currentLogLevel The current log level. See [LogLevel].
 * @param maxFileSizeBytes The max file size. Default value is [MAX_FILE_SIZE].
 * @property fileLogWriter The class writing into the log file.
 */
class FileLogger @JvmOverloads constructor(
    context: Context,
    private val currentLogLevel: LogLevel,
    maxFileSizeBytes: Long = MAX_FILE_SIZE
) :
    LoggerContract(currentLogLevel) {

    /**
     * Every logger created writes to the same "log.txt" name, so several instances share one file.
     */
    private val fileLogWriter = FileLoggerWriter(
        maxFileSize = maxFileSizeBytes,
        fileName = FILE_NAME,
        context = context
    )

    override fun log(logLevel: LogLevel, tag: String, message: String?, throwable: Throwable?) {
        fileLogWriter.logToFile(tag, logLevel, message, throwable)
    }

    /**
     * Gets the log file.
     */
    fun getLogFile(): File? {
        // The file is initialised first so a caller can ask for it before any log call; it may
        // still be null.
        fileLogWriter.initLogFile()
        return fileLogWriter.logFile
    }

    /**
     * Gets the temporary log file.
     */
    fun getTmpLogFile(): File {
        fileLogWriter.initTmpLogFile()
        // Throws if the writer could not create the temporary file.
        return fileLogWriter.tmpLogFile!!
    }

    /**
     * All instances compare equal regardless of context or size limit.
     */
    override fun equals(other: Any?): Boolean {
        return other is FileLogger
    }

    override fun hashCode(): Int {
        return "FileLogger".hashCode()
    }


    companion object {

        private var FILE_NAME = "log.txt"

        /**
         * 10 × 1024 × 1024 = 10485760 bytes.
         */
        private var MAX_FILE_SIZE = 10 * 1024 * 1024L // 10MB
    }
}
