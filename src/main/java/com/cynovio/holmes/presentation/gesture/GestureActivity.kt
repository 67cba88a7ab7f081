/*
 * Supplies behaviour shared by the app's screens. A flag fixed at construction says whether the
 * screen is secured, and subclasses can suppress the options menu. sendLogs gathers the file
 * logger's log and hands it, with session and device details, to LogsSender.
 */
package com.cynovio.holmes.presentation.gesture

import android.os.Build
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.LogsSender
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.remote.FirebaseRemoteConfigDataSource

/**
 * Base of the app's screens: tells whether a screen needs a logged-in session, hides the options menu
 * when [showMenu] is false, and sends the logs to support.
 */
open class GestureActivity(isSecuredPage: Boolean = true, private val showMenu: Boolean = true) : AppCompatActivity() {

    private val securedPage = isSecuredPage

    fun isSecuredPage(): Boolean = securedPage

    /**
     * The menu shows only when the superclass would show it and showMenu is true. The super call
     * runs either way.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean = super.onCreateOptionsMenu(menu) && showMenu

    /**
     * Mails the file log, zipped with the diagnostics key, to the support address of the remote config.
     */
    fun sendLogs() {
        val fileLogger = Logger.getFileLogger()
        val logFile = fileLogger?.getLogFile()
        // Without a file logger or a log file, nothing is sent and only a warning is logged.
        if (logFile == null) {
            Logger.w(TAG, "No log file to send")
            return
        }
        val remoteConfig = FirebaseRemoteConfigDataSource(R.xml.remote_config_defaults)
        // The third argument is the package name plus a fixed suffix. The remaining arguments add
        // the last user name, the device maker and model, and the support address and key from
        // remote config.
        LogsSender.sendLogs(this, logFile, fileLogger.getTmpLogFile(), "$packageName.fileprovider",
                SessionLocalDataSource.getInstance().lastUserName, "${Build.MANUFACTURER} ${Build.MODEL}",
                remoteConfig.supportEmail, remoteConfig.diagnosticsKey)
    }

    companion object {
        private val TAG = GestureActivity::class.java.simpleName
    }
}
