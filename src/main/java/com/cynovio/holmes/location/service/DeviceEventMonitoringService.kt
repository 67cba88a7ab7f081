/*
 * Keeps a foreground service alive with a partial wake lock and a low-priority ongoing
 * notification while device events are monitored. Each start command moves the service to the
 * foreground, swaps in a fresh wake lock, starts DeviceEventMonitoringController with the
 * application context, registers the logout receiver and returns START_STICKY. A logout broadcast
 * or removal of the app's task stops the service. onDestroy then unregisters the receiver, leaves
 * the foreground, releases the lock and stops the controller. restartFrom cycles the service only
 * while the session data source reports the app in focus.
 */
package com.cynovio.holmes.location.service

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
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication

class DeviceEventMonitoringService : Service() {

    /**
     * Built once in init so that onStartCommand registers, and onDestroy unregisters, this same
     * instance.
     */
    private var logoutReceiver: BroadcastReceiver
    /**
     * Holds only the latest lock; every acquire first releases the previous one, so the single
     * release in onDestroy balances it.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    companion object {

        internal val TAG = DeviceEventMonitoringService::class.java.simpleName

        /**
         * Reading LocationAwareApplication.context here requires that context to be set before
         * this companion is first touched.
         */
        internal val TAG_DEVICE_EVENT_WAKELOCK = LocationAwareApplication.context.packageName + "::TAG_DEVICE_EVENT_WAKELOCK"

        private const val CHANNEL_AGENT_MONITORING = "com.cynovio.holmes.CHANNEL_AGENT_MONITORING"
        private const val ONGOING_NOTIFICATION_ID = 2000

        /**
         * Stop then start drives the service through onDestroy and a new onStartCommand; when
         * isAppOnFocus is false nothing happens.
         */
        fun restartFrom(context:Context) {
            val sessionLocalDataSource = SessionLocalDataSource.getInstance()
            if (sessionLocalDataSource.isAppOnFocus){
                Logger.i(TAG, "Restarting Service")
                context.stopService(Intent(context, DeviceEventMonitoringService::class.java))
                context.startService(Intent(context, DeviceEventMonitoringService::class.java))
            }
        }
    }

    init {
        logoutReceiver = object : BroadcastReceiver() {
            // Both stopSelf and stopFrom end in the same onDestroy cleanup.
            override fun onReceive(context: Context, intent: Intent) {
                Logger.i(TAG, "Logout broadcast received. Stopping DeviceEventMonitoringService service.")
                stopSelf()
                stopFrom(context)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun startAsForeground() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Releasing first keeps a repeated call from leaving the earlier lock held with no
        // reference to it.
        wakeLock?.release()
        wakeLock = powerManager.run {
            newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_DEVICE_EVENT_WAKELOCK).also {
                it.acquire()
            }
        }

        val builder = NotificationCompat.Builder(this, getString(R.string.id_service_notification_channel))
                .setSmallIcon(R.drawable.ic_notif_small)
                .setContentTitle("Agent Monitoring")
                .setContentText("Location updates are being recorded.")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setColor(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getColor(R.color.ic_system_notification)
                } else {
                    resources.getColor(R.color.ic_system_notification)
                })
        val notification = builder.build()

        Logger.i(TAG, "Starting Service on Foreground")

        // The fixed id 2000 means repeated starts replace the same notification rather than adding
        // new ones.
        startForeground(ONGOING_NOTIFICATION_ID, notification)
    }

    override fun onDestroy() {
        // Cleanup below must still run when the service is destroyed before onStartCommand
        // registered the receiver, since unregistering then throws.
        try {
            unregisterReceiver(logoutReceiver)
        }catch (e:Exception){
            // the receiver may not be registered
        }

        // Passing true also removes the ongoing notification.
        stopForeground(true)
        wakeLock?.release()
        DeviceEventMonitoringController.stop(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        startAsForeground()

        // Replaces the lock just taken in startAsForeground, releasing that one first.
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock?.release()
        wakeLock = powerManager.run {
            newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_DEVICE_EVENT_WAKELOCK).also {
                it.acquire()
            }
        }

        DeviceEventMonitoringController.start(applicationContext)

        val filter = IntentFilter("com.cynovio.holmes.LOGOUT")
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering the logout action to this
        // receiver.
        ContextCompat.registerReceiver(this, logoutReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // After the system kills the service it recreates it and calls onStartCommand again,
        // possibly with a null intent, which is never read here.
        return Service.START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the app away ends monitoring instead of leaving the service running alone.
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    fun stopFrom(context:Context){
        context.stopService(Intent(context, DeviceEventMonitoringService::class.java))
    }

}
