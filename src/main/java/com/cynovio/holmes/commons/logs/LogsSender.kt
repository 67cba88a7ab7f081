/*
 * Builds and launches an email share of a log file. sendLogs first copies the log into
 * tempLogFile, then zips that copy into a password-protected, encrypted Others/logs.zip under the
 * app's files directory, and attaches the zip through a FileProvider URI to an ACTION_SEND
 * chooser. Zipping failures are only logged, so the email is still offered, just without an
 * attachment. The zip step builds the Zip4j ZipModel and ZipEngine directly, reads existing
 * headers when an archive is already present, and deletes the copied log once it has been added.
 */
package com.cynovio.holmes.commons.logs

import android.app.Activity
import android.content.Intent
import android.support.v4.content.FileProvider

import com.cynovio.holmes.commons.R

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

import net.lingala.zip4j.core.HeaderReader
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.ZipModel
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.progress.ProgressMonitor
import net.lingala.zip4j.util.Zip4jUtil as c_2
import net.lingala.zip4j.zip.ZipEngine

object LogsSender {
    private val TAG = LogsSender::class.java.simpleName

    /**
     * Reads the whole source into one buffer sized by available() and writes it out in a single
     * call; any exception is logged and swallowed, so sendLogs carries on whatever the outcome.
     */
    private fun writeToExternal(internalFile: File, externalFile: File) {
        Logger.i(TAG, "Transferring Logs to External Storage")
        try {
            val src = FileInputStream(internalFile)
            val dst = FileOutputStream(externalFile)
            val data = ByteArray(src.available())
            src.read(data)
            dst.write(data)
            src.close()
            dst.close()
        } catch (ex: Exception) {
            Logger.e(TAG, "File write failed: ${ex.localizedMessage}", ex)
        }
    }

    /**
     * The output path is fixed, so each call replaces the previous logs.zip; the returned File is
     * that path, not a new copy.
     */
    private fun zipLogFle(activity: Activity, fileToZip: File, password: String?): File {
        val othersDir = File("${activity.filesDir}/Others")
        if (!othersDir.exists()) {
            othersDir.mkdirs()
        }

        val destinationFilePath = File(othersDir, "logs.zip")
        val zipFile = destinationFilePath.path
        // Deleting first means zipFileExists below is normally false, so a fresh ZipModel is built
        // instead of adding to an old archive.
        destinationFilePath.delete()

        val progressMonitor = ProgressMonitor()
        val filesToAdd: ArrayList<File?> = ArrayList()
        filesToAdd.add(fileToZip)

        // Initiate Zip Parameters which define various properties such
        // as compression method, etc.
        val zipParameters1 = ZipParameters()

        zipParameters1.apply {
            compressionLevel = 5
            compressionMethod = 8
            // Set password
            setPassword(password)

            isEncryptFiles = true

            encryptionMethod = 99

            aesKeyStrength = 3
        }


        val zipFileExists = c_2.checkFileExists(zipFile)
        // An existing archive has its headers read to build the model, with zipFile set on it;
        // otherwise an empty model pointing at the path is made. A null from either branch raises
        // ZipException.
        val zipModel = (if (zipFileExists) {
            if (!c_2.checkFileExists(zipFile)) throw ZipException("zip file does not exist")
            if (!c_2.checkFileReadAccess(zipFile)) throw ZipException("no read access for the input zip file")
            var file: RandomAccessFile? = null
            try {
                file = RandomAccessFile(File(zipFile), "r")
                HeaderReader(file).readAllHeaders(null)?.apply { this.zipFile = zipFile }
            } catch (e: FileNotFoundException) {
                throw ZipException(e)
            } finally {
                if (file != null) {
                    try {
                        file.close()
                    } catch (ignore: IOException) {
                    }
                }
            }
        } else {
            val zipModel = ZipModel()
            zipModel.zipFile = zipFile
            zipModel
        })
            ?: throw ZipException("internal error: zip model is null")
        if (!filesToAdd.all { it is File }) throw ZipException("One or more elements in the input ArrayList is not of type File")
        if (progressMonitor.state == 1) throw ZipException("invalid operation - Zip4j is in busy state")
        if (c_2.checkFileExists(zipFile) && zipModel.isSplitArchive) throw ZipException("Zip file already exists. Zip file format does not allow updating split/spanned files")
        val addFilesToZipTask = ZipEngine(zipModel)
        if (filesToAdd.size <= 0) throw ZipException("no files to add")
        // Sums each existing source file's length (doubled under one encryption setting), plus,
        // when the archive already holds a header for that file, the bytes from that header's
        // offset to the end of the archive; e.g. a 1,000-byte log going into a new archive gives
        // 1,000.
        var totalWork: Long = 0
        for (i in filesToAdd.indices) {
            val sourceFile = filesToAdd[i]
            if (sourceFile is File && sourceFile.exists()) {
                totalWork += if (zipParameters1.isEncryptFiles && zipParameters1.encryptionMethod == 0) c_2.getFileLengh(sourceFile) * 2 else c_2.getFileLengh(sourceFile)
                val endCentralDirectory = zipModel.centralDirectory
                if (endCentralDirectory != null && endCentralDirectory.fileHeaders != null && endCentralDirectory.fileHeaders.size > 0) {
                    val relativeFileName = c_2.getRelativeFileName(sourceFile.absolutePath, null, null)
                    val localFileHeader = c_2.getFileHeader(zipModel, relativeFileName)
                    if (localFileHeader != null) totalWork += c_2.getFileLengh(File(zipModel.zipFile)) - localFileHeader.offsetLocalHeader
                }
            }
        }
        // The total and the busy state are set before addFiles, which reports its progress against
        // this monitor.
        progressMonitor.totalWork = totalWork
        progressMonitor.state = 1
        addFilesToZipTask.addFiles(filesToAdd, zipParameters1, progressMonitor, false)

        // Runs only after addFiles returns; if zipping throws, this delete is skipped and the temp
        // copy remains.
        fileToZip.delete()
        return destinationFilePath
    }

    /**
     * authority must match a FileProvider that covers the Others directory, otherwise
     * getUriForFile throws.
     */
    fun sendLogs(activity: Activity, logFile: File, tempLogFile: File, authority: String, userName: String?, device: String?, email: String, password: String) {
        writeToExternal(logFile, tempLogFile)

        var destinationFilePath: File? = null
        try {
            // Any exception leaves destinationFilePath null, so the chooser still opens but with
            // no attachment.
            destinationFilePath = zipLogFle(activity, tempLogFile, password)
        } catch (e: Exception) {
            Logger.w(TAG, "Error encountered when zipping file: $e")
        }
        val share = Intent(Intent.ACTION_SEND)

        var subject = "${activity.getString(R.string.app_name)} Logs Report"

        var message = "Hi Team, \n\nPlease see attached log file."
        // Each part is appended only when non-null; with both set, the body ends with the device
        // text, then a Regards line and the user name.
        if (device != null) message += "\n\n$device"
        if (userName != null) message += "\n\nRegards, \n\n$userName"

        share.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        share.putExtra(Intent.EXTRA_TEXT, message)
        share.putExtra(Intent.EXTRA_SUBJECT, subject)
        // The message/rfc822 type steers the chooser toward email apps.
        share.type = "message/rfc822"
        if (destinationFilePath != null) {
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, authority, destinationFilePath))
        }

        // Launch the sharing activity
        activity.startActivityForResult(Intent.createChooser(share, "Complete action using"), 4)
    }
}
