/*
 * Checks network time settings through a controller, but only while the stored session is logged
 * in. The receiver acts as the controller's service, so the controller can call back
 * broadcastLogout, which posts a time-changed logout event.
 */
package com.cynovio.holmes.broadcast.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.datetime.service.NetworkTimeSettingChangeController
import com.cynovio.holmes.datetime.service.NetworkTimeSettingChangedContract
import com.cynovio.holmes.presentation.LogoutEvent

class TimeChangedReceiver : BroadcastReceiver(), NetworkTimeSettingChangedContract.Service {
    /**
     * The controller is built on first use, so a broadcast that returns early for a logged-out
     * session never creates it.
     */
    private val networkTimeSettingChangeController: NetworkTimeSettingChangeController by lazy {
        NetworkTimeSettingChangeController(service = this)
    }

    override fun broadcastLogout() {
        EventBusFactory.getInstance().eventBus.post(LogoutEvent(LogoutEvent.Trigger.TIME_CHANGED))
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (!SessionLocalDataSource.getInstance(context).isLoggedIn) return

        networkTimeSettingChangeController.checkNetworkTimeSettings()
    }
}
