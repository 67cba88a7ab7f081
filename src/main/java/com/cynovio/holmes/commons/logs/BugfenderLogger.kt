/*
 * Forwards log lines and throwables to a remote logging engine kept in the shared static RemoteLog
 * state, which the init block builds only while RemoteLog.service is still null. log drops
 * network-related throwables, maps the level to a severity, optionally echoes to logcat, and turns
 * any throwable into an issue whose upload is queued when the engine is online and running. Until
 * RemoteLog.isReady() holds, log and setDeviceInfo send nothing. All instances compare equal.
 */
package com.cynovio.holmes.commons.logs

import android.content.Context
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import app.logging.LogcatReader
import app.model.Issue
import app.model.KeyValue2
import app.model.LogRecord.Severity
import app.model.SendState
import app.sdk.core.runtime.RemoteLog
import app.sdk.core.runtime.RemoteLogEngine
import app.sdk.core.runtime.SyncService
import app.sdk.core.runtime.device.DeviceIdProvider
import app.sdk.core.runtime.internal.remote.RemoteClient
import app.sdk.core.runtime.internal.remote.http.HttpClient
import app.sdk.core.runtime.persistence.SessionStoreAdapter
import app.logs.tasks.LogEntryUploadTask
import app.session.tasks.IssueEventTask
import app.session.tasks.IssueUploadTask
import com.cynovio.holmes.commons.R
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.extensions.exception.stackTraceString
import shared.support.common.base.util.Utils
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.UUID
import javax.net.ssl.SSLHandshakeException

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

    override fun log(logLevel: LogLevel, tag: String, message: String?, throwable: Throwable?) {
        // Only the throwable's own type is matched here; NoRouteToHostException is also a
        // SocketException, so either entry catches it.
        when (throwable) {
            is NetworkException,
            is SocketTimeoutException,
            is SSLHandshakeException,
            is SocketException,
            is NoRouteToHostException -> return // We don't want to report network errors
        }
        // Only the immediate cause is checked, so a network exception nested two levels deep still
        // gets reported.
        when (throwable?.cause) {
            is NetworkException,
            is SocketException -> return
        }

        // Each branch sends only when the engine is ready; the logcat echo uses a "BF/" tag prefix
        // and an empty string for a null message, while the engine receives the message as given.
        when (logLevel) {
            LogLevel.DEBUG -> if (RemoteLog.isReady()) {
                if (RemoteLog.printsToConsole()) {
                    Log.d("BF/$tag", message ?: "")
                }
                RemoteLog.engine.log(Severity.D, tag, message)
            }
            // INFO is echoed to logcat at debug priority, like DEBUG, but is sent with severity I.
            LogLevel.INFO -> if (RemoteLog.isReady()) {
                if (RemoteLog.printsToConsole()) {
                    Log.d("BF/$tag", message ?: "")
                }
                RemoteLog.engine.log(Severity.I, tag, message)
            }
            LogLevel.WARNING -> if (RemoteLog.isReady()) {
                if (RemoteLog.printsToConsole()) {
                    Log.w("BF/$tag", message ?: "")
                }
                RemoteLog.engine.log(Severity.W, tag, message)
            }
            LogLevel.ERROR -> if (RemoteLog.isReady()) {
                if (RemoteLog.printsToConsole()) {
                    Log.e("BF/$tag", message ?: "")
                }
                RemoteLog.engine.log(Severity.E, tag, message)
            }
        }

        // The throwable is reported after the plain log line, so the engine holds the message
        // first and the issue marker second.
        if (throwable != null) {
            val causedBy = "\ncaused by: " + throwable.stackTraceString
            val issueMessage = throwable.messageOrClassname() + causedBy
            // Reports the throwable as an issue and triggers sending it
            if (RemoteLog.isReady()) {
                val engine = RemoteLog.engine
                // The cast and UUID.fromString require the engine's identifier provider to be a
                // DeviceIdProvider whose identifier is in UUID form; otherwise this throws out of
                // log.
                val issueId = Utils.deriveUuid(UUID.fromString((engine.identifierProvider as DeviceIdProvider).identifier))
                val issueBuilder = Issue.builder()
                issueBuilder.uuid = issueId
                issueBuilder.title = tag
                issueBuilder.description = issueMessage
                val issue = issueBuilder.build()
                engine.execute(IssueEventTask(engine.sessionStore, issue))
                // A fatal-severity line tagged "bf_issue" that carries the issue id ties the log
                // stream to the issue just recorded.
                engine.log(Severity.F, "bf_issue", issueId.toString())
                val sendingEngine = RemoteLog.engine
                if (sendingEngine.isOnline()) {
                    val previousState = sendingEngine.sendState
                    // The previous failure count is carried into the new send state, or 0 when no
                    // state exists yet.
                    val count = previousState?.failures ?: 0
                    sendingEngine.sendState = SendState(true, false, count, null)
                    // flush runs before the uploads are queued, and the log upload is submitted
                    // ahead of the issue upload.
                    if (sendingEngine.running) {
                        sendingEngine.flush()
                        sendingEngine.uploads.submit(LogEntryUploadTask(sendingEngine.sessionStore, sendingEngine.remoteClient))
                        sendingEngine.uploads.submit(
                            IssueUploadTask(sendingEngine.sessionStore, sendingEngine.remoteClient, sendingEngine.apiKey)
                        )
                    }
                }
                if (RemoteLog.debug) {
                    Log.e(RemoteLog.TAG, "Reported issue with Title: $tag and Message: $issueMessage")
                }
            }
        }
    }

    override fun setDeviceInfo(key: String, value: String) {
        if (RemoteLog.isReady()) {
            val deviceValue = KeyValue2(key, value)
            RemoteLog.engine.setDeviceData(deviceValue)
        }
    }

    /**
     * Locking on the RemoteLog class keeps two loggers built at once from both creating an engine
     * and service.
     */
    init {
        // Initializes the Bugfender SDK only once
        synchronized(RemoteLog::class.java) {
            // An empty key skips setup entirely, so isReady() stays false unless another instance
            // already set it up.
            if (TextUtils.isEmpty(key)) {
                Log.d(
                    RemoteLog.TAG,
                    "WARNING: The bugfender sdk is not initialized. The context or application token provided is null."
                )
            } else if (RemoteLog.service == null) {
                try {
                    // A null receiver only reads the sticky battery intent and discards it; a
                    // SecurityException here or later in setup is swallowed and leaves the engine
                    // unbuilt.
                    context.registerReceiver(null, IntentFilter("android.intent.action.BATTERY_CHANGED"))
                    if (RemoteLog.canStart(context)) {
                        RemoteLog.debug = debug
                        val sessionStore = SessionStoreAdapter(context)
                        val apiVersion = 20171201.toString()
                        val apiClient = try {
                            val url = URL(context.getString(R.string.remote_log_url))
                            HttpClient(url, apiVersion, key)
                        } catch (exception: MalformedURLException) {
                            // A malformed URL resource becomes an IllegalArgumentException, which
                            // the SecurityException handler does not catch, so it escapes the
                            // constructor.
                            throw IllegalArgumentException("Illegal URL")
                        }
                        val remoteClient = RemoteClient(apiClient)
                        val preferences = context.getSharedPreferences("bugfender.preferences", 0)
                        val deviceIdProvider = DeviceIdProvider(preferences)
                        RemoteLog.engine = RemoteLogEngine(context, key, sessionStore, remoteClient, deviceIdProvider)
                        // This cap is replaced by the size step below whenever the engine is
                        // ready.
                        RemoteLog.engine.maxStorageBytes = 5242880L
                        RemoteLog.service = SyncService(RemoteLog.engine)
                        Handler(Looper.getMainLooper())
                    }
                } catch (exception: SecurityException) {
                    // Ignored
                }
            }
        }

        // Limits the local storage size
        if (RemoteLog.isReady()) {
            // This check runs after setup, so a negative size throws even though the engine has
            // already been created.
            if (maxFileSize < 0L) {
                throw IllegalArgumentException("The maximum size should be a positive number")
            }
            // Sizes above the 50MB ceiling and 0 both become 52428800; for example, 10485760 is
            // kept, while 0 or 104857600 yields 52428800.
            RemoteLog.engine.maxStorageBytes = if (maxFileSize > 0L && maxFileSize <= 52428800L) maxFileSize else 52428800L
        }
        if (forceEnabled && RemoteLog.isReady()) {
            val syncService = RemoteLog.service
            // A thread can be started only once, so it is started only while still NEW; a new send
            // round is installed on every forced construction.
            if (syncService.thread.state == Thread.State.NEW) {
                syncService.thread.start()
            }
            syncService.thread.round = SyncService.SendRound(syncService)
        }
        if (printLogConsole && RemoteLog.isReady()) {
            val engine = RemoteLog.engine
            // The logcat reader runs on the engine's background executor and feeds console output
            // into the engine.
            engine.background.submit(LogcatReader(engine))
        }
    }

    /**
     * Any two BugfenderLoggers are equal and share one constant hash, so a set keeps at most one
     * of them.
     */
    override fun equals(other: Any?): Boolean {
        return other is BugfenderLogger
    }

    override fun hashCode(): Int {
        return "BugfenderLogger".hashCode()
    }
}
