/*
 * Stores the device's refreshed Firebase registration token in the session store whenever Firebase
 * reports a new one, logging the token first. A null token is logged but not saved, so any earlier
 * stored value is kept.
 */
package com.cynovio.holmes.service.fcm

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class TokenService : FirebaseInstanceIdService() {
    override fun onTokenRefresh() {
        val refreshedToken = FirebaseInstanceId.getInstance().token
        Logger.i(TAG, "Device Registered To FCM. Token: $refreshedToken")
        saveRegistrationToken(refreshedToken)
    }

    private fun saveRegistrationToken(token: String?) {
        if (token != null) {
            SessionLocalDataSource.getInstance().fcmRegistrationId = token
        }
    }

    companion object {
        var TAG = TokenService::class.java.name
    }
}
