/*
 * Foreground service that runs the heartbeat use case on a timer while holding a partial wake
 * lock. onCreate fetches the use case, handler and remote config from InjectionCore. Each
 * onStartCommand promotes the service to foreground, registers the logout receiver and, once only,
 * creates a Timer that runs HeartbeatTask at once and then every ping interval. onDestroy cancels
 * the timer, removes the foreground notification, releases the wake lock and unregisters the
 * receiver. A logout broadcast stops the service, which triggers that cleanup.
 */
package com.cynovio.holmes.service.intent

import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.domain.usecase.HeartbeatUseCase
import com.cynovio.holmes.location.service.DeviceEventMonitoringService
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.InjectionCore
import java.util.Timer
import java.util.TimerTask

class HeartbeatService : Service() {
    internal var heartbeatUseCase: HeartbeatUseCase? = null
    internal var useCaseHandler: UseCaseHandler? = null
    /**
     * A non-null timer marks the schedule as running, so repeated start commands do not add a
     * second timer.
     */
    private var timer: Timer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var remoteConfigDataSource: RemoteConfigDataSource? = null

    private var logoutReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.i(TAG, "Logout broadcast received. Stopping Heartbeat service.")
            try {
                stopSelf()
            } catch (ex: Exception) {
                Logger.w(TAG, "Error occurred when stopping HeartbeatService after logout: $ex")
            }
        }
    }

    override fun onCreate() {
        Logger.d(TAG, "onCreate")
        super.onCreate()

        heartbeatUseCase = InjectionCore.provideHeartbeatUseCase()
        useCaseHandler = InjectionCore.provideUseCaseHandler()
        remoteConfigDataSource = InjectionCore.provideRemoteConfigDataSource()
    }

    override fun onDestroy() {
        if (timer != null) {
            timer!!.cancel()
        }
        timer = null

        // Passing true also removes the ongoing notification shown by startAsForeground.
        stopForeground(true)

        if (wakeLock != null) {
            wakeLock!!.release()
        }

        // Unregistering a receiver that was never registered throws, which is ignored here so
        // destruction can finish.
        try {
            unregisterReceiver(logoutReceiver)
        } catch (ignored: Exception) {
        }

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.d(TAG, "onStartCommand")
        startAsForeground()

        ContextCompat.registerReceiver(this, logoutReceiver, IntentFilter("com.cynovio.holmes.LOGOUT"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Timer.schedule reads this as milliseconds; for example, 60000 runs a heartbeat at 0 s,
        // 60 s, 120 s and so on.
        val pingInterval: Long? = remoteConfigDataSource?.pingInterval

        // A null or non-positive interval schedules nothing; the service still runs in the
        // foreground with its wake lock held.
        if (timer == null && pingInterval != null && pingInterval > 0) {
            timer = Timer()

            val heartbeatTask = HeartbeatTask()
            timer!!.schedule(heartbeatTask, 0, pingInterval)
        }

        // Returns the base Service start mode instead of choosing one explicitly.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    @SuppressLint("NewApi")
    private fun startAsForeground() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, DeviceEventMonitoringService.TAG_DEVICE_EVENT_WAKELOCK)
            // Acquired with no timeout once per instance; onDestroy releases the lock held in
            // this field.
            wakeLock!!.acquire()
        }

        val builder = NotificationCompat.Builder(this, getString(R.string.id_service_notification_channel))
                .setSmallIcon(R.drawable.ic_notif_small)
                .setContentTitle("Activity Monitoring")
                .setContentText("App activity is being recorded.")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setColor(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getColor(R.color.ic_system_notification) else resources.getColor(R.color.ic_system_notification))

        val notification = builder.build()

        // Id 3000 identifies this foreground notification; later start commands call this again
        // with the same id and replace it.
        startForeground(3000, notification)
    }

    //region Classed Definitions
    inner class HeartbeatTask : TimerTask() {
        /**
         * Runs on the Timer's own background thread and skips the beat if the use case was never
         * provided.
         */
        override fun run() {
            heartbeatUseCase?.let { useCase ->
                useCaseHandler?.execute(useCase)
            }
        }
    }
    //endregion

    //region Companion Object
    companion object {
        internal val TAG = HeartbeatService::class.java.simpleName
        /**
         * Reads the application context when the companion is first initialised, so
         * LocationAwareApplication.context must already be set.
         */
        internal val TAG_HEARTBEAT_WAKELOCK = LocationAwareApplication.context.packageName + "::TAG_HEARTBEAT_WAKELOCK"

        /**
         * Starts only while the app is in focus; calls made from the background do nothing.
         */
        fun startServiceFrom(context: Context) {
            if (SessionLocalDataSource.getInstance().isAppOnFocus) {
                val intent = Intent(context, HeartbeatService::class.java)
                context.startService(intent)
            }
        }
    }
    //endregion
}
