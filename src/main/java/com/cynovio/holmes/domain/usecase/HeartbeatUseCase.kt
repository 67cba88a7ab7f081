/*
 * Pings the web service while a session is logged in, choosing the foreground or background ping
 * depending on whether the app has focus. The use case acts as its own LoadDataCallback, so ping
 * results are only logged, and this class does not notify the use case callback.
 */
package com.cynovio.holmes.domain.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.remote.web.WebService

class HeartbeatUseCase constructor(private val webService: WebService) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>>(), LoadDataCallback<Void> {

    override fun executeUseCase() {
        // Nothing is sent when no session is logged in.
        if (SessionLocalDataSource.getInstance().isLoggedIn) {
            if(SessionLocalDataSource.getInstance().isAppOnFocus)
                webService.foregroundPing(this)
            else
                webService.backgroundPing(this)
        }
    }

    override fun onFailure(e: Exception) {
        Logger.w(TAG, "Failed to send ping: $e")
    }

    override fun onSuccess(p0: Void?) {
        Logger.d(TAG, "Ping successfully sent")
    }

    companion object {
        private val TAG = HeartbeatUseCase::class.java.simpleName
    }
}
