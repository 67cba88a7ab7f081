/*
 * Appends timestamped log lines to a file in the app's internal files directory, creating the file
 * when needed and emptying it once it grows past maxFileSize bytes. logToFile is the entry point.
 * It drops empty messages, returns early unless external storage reports mounted or shared, and
 * calls initLogFile so that logFile exists. It then opens a FileWriter in append mode, writes one
 * line through a BufferedWriter and closes the FileWriter. initTmpLogFile prepares a second file
 * with the same name under an Others subfolder, but logToFile never writes to it.
 */
package com.cynovio.holmes.commons.logs

import android.content.Context
import android.os.Environment
import android.os.Process
import android.util.Log

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * maxFileSize is compared against File.length(), so it is in bytes; fileName names both the main
 * log file and the temporary one.
 */
class FileLoggerWriter(private val maxFileSize: Long, private val fileName: String, private val context: Context) {

    private var fileWriter: FileWriter? = null
    private var bufferedWriter: BufferedWriter? = null
    /**
     * While true, each logToFile call opens a new FileWriter and wraps it in a new BufferedWriter;
     * it is set when initLogFile attempts creation and after a truncation.
     */
    private var hasCreatedNewFile = false
    private var logFolder: File? = null
    var tmpLogFile: File? = null
    var logFile: File? = null
    private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    /**
     * On the first call this only records the folder path; on later calls it creates that folder
     * if it is missing.
     */
    fun initLogFile() {
        if (logFolder == null)
            logFolder = File("${context.filesDir}/Others/")
        else if (!logFolder!!.exists()) {
            if (logFolder!!.mkdirs()) logToFile(FileLoggerWriter::class.simpleName ?: "", LogLevel.INFO, "Directory created")
            else Log.e(FileLoggerWriter::class.simpleName ?: "", "Fail to create directory")
        }
        // Recreates the file reference when it is unset, missing, not a regular file or
        // unreadable.
        if ((logFile == null) || !logFile!!.exists() || !logFile!!.isFile || !logFile!!.canRead()) {
            try {
                logFile = File(context.filesDir, fileName)
                // createNewFile returns false if the file already exists. The nested logToFile
                // call runs initLogFile again, but the file now exists, so the check above fails
                // and the call does not recurse further.
                if (logFile!!.createNewFile()) {
                    logToFile(this::class.simpleName ?: "", LogLevel.INFO, "File created")
                } else Log.e(this::class.simpleName ?: "", "Fail to create directory")
                hasCreatedNewFile = true
            } catch (e: IOException) {
                Log.e(FileLoggerWriter::class.simpleName ?: "", "Error creating new log file: " + e.message)
            }
        }
    }

    fun initTmpLogFile() {
        if (tmpLogFile == null || !tmpLogFile!!.exists() || !tmpLogFile!!.isFile || !tmpLogFile!!.canRead()) {
            try {
                tmpLogFile = File("${context.filesDir}/Others/", fileName)
                // Parent folders must exist first, because createNewFile throws IOException when
                // the parent directory is missing.
                tmpLogFile!!.parentFile?.mkdirs()
                if (tmpLogFile!!.createNewFile()) {
                    logToFile(this::class.simpleName ?: "", LogLevel.INFO, "Temp File created")
                } else Log.e(this::class.simpleName ?: "", "Temp Fail to create directory")
            } catch (e: IOException) {
                Log.e(FileLoggerWriter::class.simpleName ?: "", "Error creating temporary log file on SD-Card: " + e.message)
            }
        }
    }

    @JvmOverloads fun logToFile(tag: String, level: LogLevel, msg: String?, e: Throwable? = null) = logToFile(null, tag, level, msg, e)

    fun logToFile(location: String?, tag: String, level: LogLevel, msg: String?, e: Throwable?) {
        if (msg.isNullOrEmpty()) return

        // Only the external storage state gates writing, even though the file is in internal
        // storage.
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED
                && Environment.getExternalStorageState() != Environment.MEDIA_SHARED) {
            return
        }

        initLogFile()

        // A line looks like "<time> [1234][1235]  INFO/Net: hi". With a null location there are
        // two spaces, because both the "] " and " " appends add one.
        val formattedMessageData = DATE_FORMAT.format(Date())
        val pid = Process.myPid()
        val tid = Process.myTid()

        try {
            if (fileWriter == null || hasCreatedNewFile) {
                // Truncate the log once it grows past maxFileSize
                if ((logFile?.length() ?: 0L) > maxFileSize) {
                    // Opening with append=false truncates the file to zero length; this call only
                    // empties the file.
                    fileWriter = FileWriter(logFile, false)
                    fileWriter?.close()
                    hasCreatedNewFile = true
                } else {
                    fileWriter = FileWriter(logFile, true)
                    if (hasCreatedNewFile || bufferedWriter == null) {
                        bufferedWriter = BufferedWriter(fileWriter)
                    }
                    bufferedWriter?.append(formattedMessageData)?.append(" [")
                            ?.append(pid.toString())?.append("][")?.append(tid.toString())?.append("] ")
                    if (null != location) {
                        bufferedWriter?.append(location)
                    }
                    bufferedWriter?.append(" ")?.append(level.name)?.append("/")?.append(tag)?.append(": ")?.append(msg)?.append("\n")
                    if (bufferedWriter != null && e != null)
                        e.printStackTrace(PrintWriter(bufferedWriter))
                    // Flushing before closing pushes the buffered line into the file.
                    bufferedWriter?.flush()
                    fileWriter?.close()
                }
            }
        } catch (exception: Exception) {
            // Write failures go to logcat under the caller's tag and are not rethrown.
            Log.e(tag, "Error writing to log: ${exception.message}")
        }
    }

    companion object {
        private val TAG = FileLoggerWriter::class.java.simpleName
    }
}
