/*
 * Checks that one Logger call reaches both a file logger and a remote logger. Lines at each level
 * land in the on-disk log and are uploaded in batches to a local RemoteLogServer. An exception
 * also becomes an uploaded issue that the batch links to, while network exceptions stay local. The
 * @Before method registers both loggers with the static Logger and @After removes them, so each
 * test has exactly these two sinks. Uploads arrive asynchronously, so the remote checks go through
 * uploaded(), which polls the server's received bodies.
 */
package com.cynovio.holmes.commons.logs

import android.os.Environment
import app.RemoteLogServer
import app.sdk.core.runtime.RemoteLog
import app.sdk.core.runtime.persistence.SessionStoreAdapter
import com.cynovio.holmes.commons.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class BugfenderLoggerTest {
    companion object {
        private var server: RemoteLogServer? = null
    }

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var fileLogger: FileLogger
    private lateinit var remoteLogger: BugfenderLogger

    @Before
    fun addLoggers() {
        if (server == null) server = RemoteLogServer(URL(context.getString(R.string.remote_log_url)).port)
        // Set to mounted before FileLogger is constructed, so the file logger is built under
        // mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        fileLogger = FileLogger(context, LogLevel.DEBUG)
        remoteLogger = BugfenderLogger(LogLevel.DEBUG, context, "key", true, false)
        // The global level is DEBUG as well, so Logger.d lines reach both loggers.
        Logger.currentLogLevel = LogLevel.DEBUG
        Logger.addLogger(fileLogger)
        Logger.addLogger(remoteLogger)
    }

    @After
    fun removeLoggers() {
        Logger.remove(fileLogger)
        Logger.remove(remoteLogger)
    }

    /**
     * Tries up to 300 times, sleeping 200 ms after each miss (about 60 s in all), for the first
     * body received on path that contains text. Returns null if none appears, so callers either
     * use !! or compare with null.
     */
    private fun uploaded(path: String, text: String) =
        (1..300).firstNotNullOfOrNull { server!!.bodies(path).firstOrNull { it.body.contains(text) } ?: null.also { Thread.sleep(200) } }

    @Test
    fun aLineAtEachLevelReachesTheFileLogAndTheRemoteLogWithItsSession() {
        Logger.d("Sync", "debug line")
        Logger.i("Sync", "info line")
        Logger.w("Sync", "warning line")
        Logger.e("Sync", "error line")

        // Read straight after the calls with no polling, so these lines must already be in the
        // file when Logger returns.
        val file = fileLogger.getLogFile()!!.readText()
        for (line in listOf("DEBUG/Sync: debug line", "INFO/Sync: info line", "WARNING/Sync: warning line", "ERROR/Sync: error line")) {
            assertTrue(line, file.contains(line))
        }
        // The remote SDK's current session; every uploaded batch must carry its offset as its
        // session value.
        val session = (RemoteLog.engine.sessionStore as SessionStoreAdapter).currentSession
        // Expected priority per level: debug and info both map to 0, warning to 1 and error to 2.
        // Each is matched against the start of the batch JSON entry.
        for ((priority, text) in listOf(0 to "debug line", 0 to "info line", 1 to "warning line", 2 to "error line")) {
            val upload = uploaded("log/batch", "\"message\":\"$text\"")!!
            assertTrue(upload.body.contains("{\"priority\":$priority,\"count\":0,"))
            assertEquals(session.offset.toString(), upload.session)
        }
    }

    @Test
    fun anExceptionBecomesAnIssueAndIsUploaded() {
        // Passing an exception makes the error both a log line and an issue.
        Logger.e("Upload", "upload failed", IllegalStateException("no task 12"))

        val issue = uploaded("issue", "\"title\":\"Upload\"")!!
        // The issue body holds the message, an escaped newline, then a caused-by line with the
        // exception class and message.
        assertTrue(issue.body.contains("no task 12\\ncaused by: java.lang.IllegalStateException: no task 12"))
        // The issue's uuid is extracted so the log batch can be checked for a bf_issue entry whose
        // message is that same id.
        val id = Regex("\"uuid\":\"([^\"]+)\"").find(issue.body)!!.groupValues[1]
        assertTrue(uploaded("log/batch", "\"name\":\"bf_issue\",\"message\":\"$id\"") != null)
    }

    @Test
    fun networkFailuresAreNeitherLoggedNorReportedRemotely() {
        // One socket timeout passed directly and one SocketException passed as the cause of
        // another exception; both count as network failures.
        Logger.e("Net", "timed out", SocketTimeoutException())
        Logger.e("Net", "wrapped", RuntimeException(SocketException()))
        Logger.e("Net", "after the failures")

        // Waiting for this later, ordinary line gives the earlier lines time to be uploaded, if
        // they were going to be, before the negative check.
        assertTrue(uploaded("log/batch", "after the failures") != null)
        assertTrue(server!!.requests.none { it.body.contains("timed out") || it.body.contains("wrapped") })
        // Network failures are still written to the file log; only the remote side leaves them
        // out.
        assertTrue(fileLogger.getLogFile()!!.readText().contains("ERROR/Net: timed out"))
    }
}
