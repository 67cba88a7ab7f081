/*
 * Base class for background services that run their queued work only while the user is logged in,
 * and that can schedule themselves to run again later. Each start registers a receiver for the
 * logout broadcast and then refreshes the shared backgroundSubmissionTime from settings. The
 * intent then goes to the worker thread, where onHandleIntent checks the session before calling
 * the subclass's runInBackground. runServiceInFuture uses the same delay to set a wakeup alarm,
 * and hasExceededSubmissionTime also reads this companion value.
 */
package com.cynovio.holmes.service.intent

import android.app.AlarmManager
import android.app.IntentService
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.service.TaskSearchService
import com.cynovio.holmes.util.ToastManager
import java.util.Calendar
import java.util.Date

abstract class TaskIntentService(private val intentServiceName: String) : IntentService(intentServiceName) {
    val settingsPreferences: SettingsDataSource
    val sessionPreferences: SessionValuesDataSource
    val taskSearchService: TaskSearchService

    private val context: Context

    /**
     * Registered in each onStartCommand and unregistered in onDestroy; on logout it stops this
     * service and also the upload and download services.
     */
    private var logoutReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.i(TAG, "Logout broadcast received. Stopping TaskIntentService service.")
            this@TaskIntentService.stopSelf()
            TaskUploadService.stopService(context)
            TaskDownloadService.stopService()
        }
    }

    val forceStopReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            TaskUploadService.stopService(context)
            TaskDownloadService.stopService()
        }
    }

    /**
     * context is the service itself; the data sources and search service are looked up or created
     * once for each service instance.
     */
    init {
        this.context = this
        settingsPreferences = SettingsLocalDataSource.instance
        sessionPreferences = SessionLocalDataSource.getInstance(this)
        taskSearchService = TaskSearchService()
    }

    override fun onDestroy() {
        // unregisterReceiver throws when the receiver isn't registered, for example if the service
        // is destroyed without onStartCommand having run, so the exception is ignored.
        try {
            unregisterReceiver(logoutReceiver)
        } catch (e: Exception) {
        }

        super.onDestroy()
    }

    override fun onHandleIntent(intent: Intent?) {
        // This check runs on the worker thread for each queued intent, so a logout between the
        // start and the handling skips the work.
        if (sessionPreferences.isLoggedIn) {
            Logger.d(intentServiceName, "Start ${intentServiceName}")
            runInBackground(intent)
        } else {
            Logger.d(intentServiceName, "Start ${intentServiceName} failed. User is no longer logged in.")
        }
    }

    override fun onStart(intent: Intent?, startId: Int) {
        super.onStart(intent, startId)

        // IntentService.onStartCommand calls this before queueing the intent, so the shared delay
        // is current when runInBackground and hasExceededSubmissionTime read it.
        backgroundSubmissionTime = settingsPreferences.backgroundSubmissionTime
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val filter = IntentFilter("com.cynovio.holmes.LOGOUT")
        ContextCompat.registerReceiver(this, logoutReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        return super.onStartCommand(intent, flags, startId)
    }

    abstract fun runInBackground(intent: Intent?)

    fun runServiceInFuture(serviceClass: Class<*>): Date? {
        // Returns null without scheduling anything when the user isn't logged in online, or when
        // no PendingIntent is obtained.
        if (!sessionPreferences.isLoggedInOnline) return null

        val serviceIntent = Intent(context, serviceClass)
        serviceIntent.putExtra(EXTRA_AUTOMATICALLY_TRIGGERED, true)

        // Request code 0 plus the same target class means a later call for that class reuses the
        // PendingIntent, so AlarmManager.set replaces the earlier alarm rather than adding a
        // second one.
        val pendingIntent = PendingIntent.getService(this, 0, serviceIntent, 0)

        if (pendingIntent != null) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            // For example, a backgroundSubmissionTime of 30000 puts the alarm 30 seconds after
            // now, and that Date is returned.
            calendar.add(Calendar.MILLISECOND, backgroundSubmissionTime)

            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)

            return calendar.time
        }

        return null
    }

    fun showToast(message: String) {
        ToastManager.showToast(context, message)
    }

    companion object {
        internal val TAG = TaskIntentService::class.java.simpleName

        private const val EXTRA_AUTOMATICALLY_TRIGGERED = "com.cynovio.holmes.EXTRA_AUTOMATICALLY_TRIGGERED"
        const val ACTION_FORCE_STOP = "com.cynovio.holmes.ACTION_FORCE_STOP"

        /**
         * Shared by every subclass and by hasExceededSubmissionTime, in milliseconds for both
         * readers; it stays 0 until the first onStart.
         */
        var backgroundSubmissionTime = 0
    }
}
