/*
 * Background service that reports an app-termination event when the user removes the app's task,
 * and stops itself on the logout broadcast. It starts only while the session marks the app in
 * focus. Each start command registers a non-exported receiver for the logout action. onTaskRemoved
 * passes an AppTermination location model to the device event monitoring use case and then stops.
 * onDestroy unregisters the receiver and ignores any error, for example when it was never
 * registered.
 */
package com.cynovio.holmes.service.intent

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.util.InjectionCore

class ApplicationTerminationService : Service() {
    private val useCaseHandler: UseCaseHandler = InjectionCore.provideUseCaseHandler()
    private val deviceEventsMonitoringUseCase = InjectionCore.provideDeviceEventMonitoringUseCase()

    /**
     * Stops the service twice over: stopSelf on this instance and stopFrom through the broadcast's
     * context.
     */
    private var logoutReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.i(TAG, "Logout broadcast received. Stopping ApplicationTerminationService service.")
            stopSelf()
            stopFrom(context)
        }
    }

    override fun onDestroy() {
        try {
            unregisterReceiver(logoutReceiver)
        } catch (ignored: Exception) {
        }

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ContextCompat.registerReceiver(this, logoutReceiver, IntentFilter("com.cynovio.holmes.LOGOUT"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // START_NOT_STICKY means the system does not recreate this service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onTaskRemoved(intent: Intent?) {
        super.onTaskRemoved(intent)

        // The termination event is handed to the handler before stopSelf, so the report is
        // requested while the service is still alive.
        useCaseHandler.execute(deviceEventsMonitoringUseCase, UseCaseRequest(UserLocationModel(EventStatus.AppTermination)))

        stopSelf()
    }

    //region Helpers
    fun stopFrom(context: Context) {
        val intent = Intent(context, ApplicationTerminationService::class.java)
        context.stopService(intent)
    }
    //endregion

    //region Companion Object
    companion object {
        internal val TAG = ApplicationTerminationService::class.java.simpleName

        /**
         * Does nothing when the app is not in focus, so no termination tracking begins from the
         * background.
         */
        fun startServiceFrom(context: Context) {
            if (SessionLocalDataSource.getInstance().isAppOnFocus) {
                val intent = Intent(context, ApplicationTerminationService::class.java)
                context.startService(intent)
            }
        }
    }
    //endregion
}
