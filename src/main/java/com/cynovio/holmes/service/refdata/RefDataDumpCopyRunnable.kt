/*
 * Turns a downloaded, zipped database stream into an encrypted SQLCipher database file. doSave
 * first unzips the stream to dbPath/dbName. If writing fails, it posts a download-error
 * notification and rethrows. It then exports that file into a temporary database keyed with the
 * password, moves the result over the original, and logs the total time.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.commons.async.SaveDbRunnable
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.NotificationDataSource
import com.cynovio.holmes.model.NotificationType
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.presentation.LocationAwareApplication

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Date
import java.util.zip.ZipInputStream

import net.sqlcipher.database.SQLiteDatabase

class RefDataDumpCopyRunnable(private val dbPath: String,
                              private val dbName: String,
                              private val password: String,
                              private val notificationDataSource: NotificationDataSource) : SaveDbRunnable<InputStream>() {

    companion object {
        private val TAG = RefDataDumpCopyRunnable::class.java.simpleName
    }

    /**
     * Creates the directory and any missing parents, then unzips. An IOException, such as from a
     * full disk, is shown to the user as a notification and then rethrown, so the save still
     * fails.
     */
    @Throws(IOException::class)
    private fun copyDb(dbStream: InputStream): File {
        val dbDirectory = File(dbPath)
        if (!dbDirectory.exists()) {
            dbDirectory.mkdirs()
        }

        val dbFile = File(dbDirectory, dbName)
        try {
            Logger.i(TAG, "Copying DB dump to ${dbFile.path}")
            unzip(dbStream, dbFile.path)
            Logger.i(TAG, "Done copying DB dump")
        } catch (e: IOException) {
            val notification = Notification()
            notification.dateCreated = Date()
            notification.message = "Some configuration failed to update. Kindly free up more space on this device and resync or relogin the application."
            notification.type = NotificationType.DownloadError
            notification.isClickable = true
            notification.hasRead = false
            notificationDataSource.createNotification(notification)
            throw e
        }
        return dbFile
    }


    /**
     * Attaches a temporary file in the app cache, keyed with the password, and lets
     * sqlcipher_export copy the schema and data into it. The connection is closed before the
     * original is deleted and the temporary file is renamed to its path.
     */
    private fun encrypt(refDataFile: File) {
        Logger.i(TAG, "Encrypting dump DB ")

        val tmp = File.createTempFile("sqlcipherutils", "tmp", LocationAwareApplication.context.cacheDir)

        val db = SQLiteDatabase.openDatabase(refDataFile.path, "", null, 0)
        db.rawExecSQL("ATTACH DATABASE '" + tmp.path + "' AS encrypted KEY '" + password + "';")
        db.rawExecSQL("SELECT sqlcipher_export('encrypted');")
        db.rawExecSQL("DETACH DATABASE encrypted;")
        db.close()
        refDataFile.delete()
        tmp.renameTo(refDataFile)
        Logger.i(TAG, "Done encrypting dump DB, Location=" + refDataFile.path)
    }

    /**
     * Entries are read in order. A directory entry only makes sure the parent of filePath exists.
     * Every file entry is written to filePath itself, truncating whatever was there.
     */
    @Throws(IOException::class)
    fun unzip(results: InputStream, filePath: String) {
        ZipInputStream(results).use { zipShortName ->
            var zipEntry = zipShortName.nextEntry
            while (zipEntry != null) {
                if (zipEntry.isDirectory) {
                    val file = File(filePath).parentFile
                    if (!file.isDirectory) {
                        file.mkdirs()
                    }

                } else {
                    //write file content
                    val os = FileOutputStream(filePath, false)
                    try {
                        // copyTo stops at the end of the current entry, not at the end of the
                        // whole archive.
                        zipShortName.copyTo(os)
                        zipShortName.closeEntry()
                        // The underlying response stream is closed along with the zip stream.
                    } finally {
                        os.close()
                    }
                }

                // The next entry is read here, once per pass.
                zipEntry = zipShortName.nextEntry
            }
        }
    }

    /**
     * A null stream fails at once. Copying must finish before encryption, because encrypt works on
     * the unzipped file.
     */
    override fun doSave(dbStream: InputStream?) {
        val stopwatch = DurationCalculator().start()
        if (dbStream == null) {
            throw Exception("DB dump is empty")
        }
        val refDataFile = copyDb(dbStream)
        encrypt(refDataFile)
        Logger.d("PerformanceLogger", "%s Completed in: %dms", TAG, stopwatch.end().durationInMillis)
    }
}
