package com.cynovio.holmes.commons.logs

import android.content.Context
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.extensions.exception.getStackTraceString
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import j.b.e.e.a0.j_2
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.UUID
import javax.net.ssl.SSLHandshakeException
import k.d.a.a_2
import app.model.d
import app.model.e
import app.model.g
import k.d.a.b.b.c_2

/**
 * A Logger for writing in Bugfender.
 *
 * @param currentLogLevel The current log level. See [LogLevel]
 * @constructor initializes Bugfender.
 */
class BugfenderLogger(
    currentLogLevel: LogLevel,
    context: Context,
    key: String,
    debug: Boolean,
    printLogConsole: Boolean,
    forceEnabled: Boolean = false,
    maxFileSize: Long = 52428800L // 50MB
) : LoggerContract(currentLogLevel) {

    /**
     * Throwables that are network failures, or whose direct cause is a NetworkException or
     * SocketException, return before anything is logged, so their message is dropped as well as
     * the issue report.
     */
    override fun log(logLevel: LogLevel, tag: String, message: String?, throwable: Throwable?) {
        when (throwable) {
            is NetworkException,
            is SocketTimeoutException,
            is SSLHandshakeException,
            is SocketException,
            is NoRouteToHostException -> return // We don't want to report network errors
        }
        // Only the immediate cause is checked; a network exception nested two levels deep is still
        // logged and reported.
        when (throwable?.cause) {
            is NetworkException,
            is SocketException -> return
        }

        // Each level is written only while the SDK holder reports itself ready, and mirrored to
        // logcat under a "BF/" prefix when console output is on. INFO is mirrored with Log.d, not
        // Log.i.
        when (logLevel) {
            LogLevel.DEBUG -> if (a_2.a()) {
                if (a_2.c()) {
                    Log.d("BF/$tag", message ?: "")
                }
                a_2.c.b(g.b.D, tag, message)
            }
            LogLevel.INFO -> if (a_2.a()) {
                if (a_2.c()) {
                    Log.d("BF/$tag", message ?: "")
                }
                a_2.c.b(g.b.I, tag, message)
            }
            LogLevel.WARNING -> if (a_2.a()) {
                if (a_2.c()) {
                    Log.w("BF/$tag", message ?: "")
                }
                a_2.c.b(g.b.W, tag, message)
            }
            LogLevel.ERROR -> if (a_2.a()) {
                if (a_2.c()) {
                    Log.e("BF/$tag", message ?: "")
                }
                a_2.c.b(g.b.E, tag, message)
            }
        }

        // A throwable is turned into an issue whose title is the tag and whose body is the message
        // or class name followed by the full stack trace.
        if (throwable != null) {
            val causedBy = "\ncaused by: " + throwable.getStackTraceString()
            val issueMessage = throwable.messageOrClassname() + causedBy
            // Reports the throwable as an issue and triggers sending it
            if (a_2.a()) {
                val engine = a_2.c
                // The issue id is derived from a UUID string taken from the engine, so the same id
                // is also written as a "bf_issue" log line, linking the log to the issue.
                val issueId = j_2.q(UUID.fromString((engine.i as c_2).c()))
                val issueBuilder = e.a()
                issueBuilder.a = issueId
                issueBuilder.c = tag
                issueBuilder.d = issueMessage
                val issue = issueBuilder.a()
                engine.c(k.d.a.b.a.n.a.a.a_2(engine.f, issue))
                engine.b(g.b.F, "bf_issue", issueId.toString())
                val sendingEngine = a_2.c
                if (sendingEngine.h.a()) {
                    // The previous sending state only contributes its counter; the rest is
                    // replaced so sending is requested immediately.
                    val previousState = sendingEngine.l
                    val count = previousState?.d ?: 0
                    sendingEngine.l = d(true, false, count, null)
                    if (sendingEngine.n) {
                        sendingEngine.e()
                        sendingEngine.c.submit(k.d.a.b.a.n.a.e.c_2(sendingEngine.f, sendingEngine.j_4))
                        sendingEngine.c.submit(
                            k.d.a.b.a.n.a.a.c_2(sendingEngine.f, sendingEngine.j_4, sendingEngine.e)
                        )
                    }
                }
                if (a_2.d) {
                    Log.e(a_2.a, "Reported issue with Title: $tag and Message: $issueMessage")
                }
            }
        }
    }

    override fun setDeviceInfo(key: String, value: String) {
        if (a_2.a()) {
            val deviceValue = k.d.a.b.a.k.f_2(key, value)
            a_2.c.a(deviceValue)
        }
    }

    /**
     * The whole SDK setup runs under a lock on the holder class and only while no instance is
     * stored, so creating several loggers sets it up once; later constructor arguments such as
     * debug or key are then ignored.
     */
    init {
        // Initializes the Bugfender SDK only once
        synchronized(a_2::class.java) {
            // An empty key skips setup entirely; every later call then does nothing because the
            // SDK never reports ready.
            if (TextUtils.isEmpty(key)) {
                Log.d(
                    a_2.a,
                    "WARNING: The bugfender sdk is not initialized. The context or application token provided is null."
                )
            } else if (a_2.b == null) {
                try {
                    // Registering a null receiver for the sticky battery intent only reads it; a
                    // SecurityException here or below aborts setup silently.
                    context.registerReceiver(null, IntentFilter("android.intent.action.BATTERY_CHANGED"))
                    if (a_2.b(context)) {
                        a_2.d = debug
                        val logBuffer = k.d.a.b.a.a.c.b()
                        val bufferWriter = k.d.a.b.a.a.c.a_2(logBuffer)
                        val fileStore = k.d.a.b.a.a.e.b()
                        val cachedFileStore = k.d.a.b.a.a.e.a_2(fileStore)
                        val dataQueue = k.d.a.b.a.a.a.b()
                        val dataQueueWriter = k.d.a.b.a.a.a.a_2(dataQueue)
                        val sessionStore = k.d.a.b.c.b(
                            context,
                            fileStore,
                            cachedFileStore,
                            logBuffer,
                            bufferWriter,
                            dataQueue,
                            dataQueueWriter
                        )
                        val apiVersion = 20171201.toString()
                        val apiClient = try {
                            val url = URL("https://app.bugfender.com/api/")
                            k.d.a.b.a.l.d.a_2(url, apiVersion, key)
                        } catch (exception: MalformedURLException) {
                            throw IllegalArgumentException("Illegal URL")
                        }
                        val remoteClient = k.d.a.b.a.l.b(apiClient)
                        val deviceInfo = k.d.a.b.b.b(context)
                        val deviceIdSource = k.d.a.b.b.a.a_2(context)
                        val preferences = context.getSharedPreferences("bugfender.preferences", 0)
                        val deviceIdProvider = c_2(context, deviceIdSource, preferences)
                        val systemInfo = k.d.a.b.a.j.b(context)
                        a_2.c = k.d.a.b.a.g(key, sessionStore, remoteClient, systemInfo, deviceInfo, deviceIdProvider)
                        // Storage starts at 5 MB here and is replaced just below by maxFileSize.
                        a_2.c.p = 5242880L
                        val packageInfo = k.d.a.b.a.i.a_2(context.packageName)
                        a_2.b = k.d.a.b.a.i.e(packageInfo, a_2.c)
                        Handler(Looper.getMainLooper())
                    }
                } catch (exception: SecurityException) {
                    // Ignored
                }
            }
        }

        // Limits the local storage size
        if (a_2.a()) {
            // Negative sizes throw, while zero or anything above 50 MB falls back to 52428800
            // bytes (50 MB); for example 104857600 becomes 52428800.
            if (maxFileSize < 0L) {
                throw IllegalArgumentException("The maximum size should be a positive number")
            }
            a_2.c.p = if (maxFileSize > 0L && maxFileSize <= 52428800L) maxFileSize else 52428800L
        }
        // Forcing enabled starts the sync thread only if it has never been started, since a Thread
        // can be started just once.
        if (forceEnabled && a_2.a()) {
            val syncService = a_2.b as k.d.a.b.a.i.e
            if (syncService.a_5.state == Thread.State.NEW) {
                syncService.a_5.start()
            }
            syncService.a_5.h = k.d.a.b.a.i.d(syncService)
        }
        if (printLogConsole && a_2.a()) {
            val engine = a_2.c
            engine.a.submit(k.d.a.b.a.c_2(engine))
        }
    }

    /**
     * All instances compare equal, so a collection of loggers holds at most one BugfenderLogger
     * regardless of its settings.
     */
    override fun equals(other: Any?): Boolean {
        return other is BugfenderLogger
    }

    override fun hashCode(): Int {
        return "BugfenderLogger".hashCode()
    }
}
