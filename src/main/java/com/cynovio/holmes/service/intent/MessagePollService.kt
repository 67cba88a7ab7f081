/*
 * Keeps a repeating message poll running while the app is in focus and stops it when a logout
 * broadcast arrives. startServiceFrom starts the service only when the app is in focus.
 * onStartCommand registers the logout receiver and, if no timer exists yet, starts the shared
 * companion timer at the remote-config interval; its task runs the poll use case through the
 * handler. The receiver stops the service and clears the timer, so a later start can create a new
 * one.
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
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.domain.usecase.message.MessagePollUseCase
import com.cynovio.holmes.util.InjectionCore
import java.util.Timer
import java.util.TimerTask

class MessagePollService: Service() {

    private var messagePollUseCase: MessagePollUseCase? = null
    private var useCaseHandler: UseCaseHandler? = null
    private var remoteConfigDataSource: RemoteConfigDataSource? = null

    companion object {

        internal val TAG = MessagePollService::class.java.simpleName

        /**
         * The timer lives in the companion, so it outlives any one service instance. Its being
         * non-null is what stops repeated starts from scheduling a second poll.
         */
        var timer: Timer? = null

        fun startServiceFrom(context: Context) {
            if (SessionLocalDataSource.getInstance().isAppOnFocus) {
                val intent =
                    Intent(context, MessagePollService::class.java)

                context.startService(intent)
            }
        }
    }

    override fun onCreate() {
        Logger.d(TAG, "onCreate")
        super.onCreate()
        useCaseHandler = InjectionCore.provideUseCaseHandler()
        messagePollUseCase = InjectionCore.provideMessagePollUseCase(this)
        remoteConfigDataSource = InjectionCore.provideRemoteConfigDataSource()
    }

    override fun onDestroy() {
        try {
            // unregisterReceiver throws if the receiver was never registered, which the empty
            // catch absorbs.
            unregisterReceiver(logoutReceiver)
        } catch (e: Exception) {
        }

        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.d(TAG, "onStartCommand")

        val filter = IntentFilter("com.cynovio.holmes.LOGOUT")
        ContextCompat.registerReceiver(this, logoutReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        val messagePollInterval = remoteConfigDataSource?.messagePollInterval

        // A null or non-positive interval leaves polling off. schedule runs the first poll at once
        // and then waits the interval in milliseconds between polls, so 30000 gives one poll every
        // 30 s.
        if (timer == null && messagePollInterval != null && messagePollInterval > 0) {
            timer = Timer()

            timer?.schedule(MessagePollTask(), 0, messagePollInterval)
        }

        return super.onStartCommand(intent, flags, startId)
    }

    private val logoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.i(TAG, "Logout broadcast received. Stopping Message Poll service.")
            stopSelf()
            stopMessagePollingTimer()
        }
    }


    fun stopMessagePollingTimer() {
        timer?.cancel()

        timer = null
    }

    inner class MessagePollTask: TimerTask() {
        override fun run() {

            // The !! holds because the timer is scheduled only from onStartCommand, which runs
            // after onCreate has set the use case.
            useCaseHandler?.execute(messagePollUseCase!!)
        }
    }
}
