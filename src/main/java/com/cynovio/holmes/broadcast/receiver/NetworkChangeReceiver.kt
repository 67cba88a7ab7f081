/*
 * Starts the internet speed analyzer service when a broadcast arrives. It does so only if a
 * network is available and the stored session is both logged in and marked as having the app in
 * focus.
 */
package com.cynovio.holmes.broadcast.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.service.intent.InternetSpeedAnalyzerService

class NetworkChangeReceiver : BroadcastReceiver() {
    private val TAG = NetworkChangeReceiver::class.java.simpleName

    override fun onReceive(context: Context, intent: Intent) {
        Logger.d(TAG, "NetworkChangeReceiver: onReceive()")
        // HttpUtil is initialized with this context before isNetworkAvailable is asked below.
        HttpUtil.initialize(context)

        val session = SessionLocalDataSource.getInstance(context)

        if (HttpUtil.isNetworkAvailable() && session.isLoggedIn && session.isAppOnFocus) {
            InternetSpeedAnalyzerService.startServiceFrom(context)
        }
    }
}
