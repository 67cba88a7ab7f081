/*
 * Checks the support-mail flow from log to email. A FileLogger writes two lines, and
 * LogsSender.sendLogs zips the log into a password-protected archive under filesDir. It then
 * starts a chooser that wraps an email intent. The test reads the started activity back from
 * Robolectric's shadow and checks the mail's type, recipient, body ending and content URI. It then
 * opens the zip with the same password to confirm both lines are inside log.txt.
 */
package com.cynovio.holmes.commons.logs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import net.lingala.zip4j.core.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogsSenderTest {

    @Test
    fun sendingTheLogsZipsThemWithThePasswordIntoAnEmailToSupport() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val fileLogger = FileLogger(activity, LogLevel.DEBUG)
        fileLogger.i("Sync", "first line")
        fileLogger.e("Sync", "second line")

        LogsSender.sendLogs(activity, fileLogger.getLogFile()!!, fileLogger.getTmpLogFile(), "com.cynovio.mpower.fileprovider",
            "Agent One", "Pixel 8", "support@example.com", "s3cret")

        // sendLogs starts the chooser for a result, so it is read back as the next activity
        // started for a result.
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(4, chooser.requestCode)
        val mail = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", mail.type)
        assertArrayEquals(arrayOf("support@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // The mail text ends with the device name, a blank line, a sign-off and the agent name, in
        // that order.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("Pixel 8\n\nRegards, \n\nAgent One"))
        // The attachment is served through the FileProvider authority passed in, under a logs
        // path, rather than as a file URI.
        assertEquals("content://com.cynovio.mpower.fileprovider/logs/logs.zip", mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        // The archive is written to Others/logs.zip inside filesDir.
        val zip = ZipFile(File(activity.filesDir, "Others/logs.zip"))
        assertTrue(zip.isEncrypted)
        zip.setPassword("s3cret")
        val out = File(activity.cacheDir, "unzipped")
        zip.extractAll(out.path)
        val text = File(out, "log.txt").readText()
        assertTrue(text.contains("INFO/Sync: first line") && text.contains("ERROR/Sync: second line"))
    }
}
