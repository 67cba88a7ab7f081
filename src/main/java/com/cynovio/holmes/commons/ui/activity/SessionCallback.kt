/*
 * Receives notice when a session starts and when it ends.
 */
package com.cynovio.holmes.commons.ui.activity

import android.app.Activity

interface SessionCallback {

    fun onStartSession()

    fun onEndSession(activity: Activity)
}
