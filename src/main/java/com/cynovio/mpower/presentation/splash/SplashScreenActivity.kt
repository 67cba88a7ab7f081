package com.cynovio.mpower.presentation.splash

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.remote.FirebaseRemoteConfigDataSource
import com.cynovio.holmes.presentation.gesture.GestureActivity
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.MPowerApplication

/** Splash Screen activity.  */
class SplashScreenActivity : GestureActivity() {

    /** Session preferences, such as the device id  */
    val sessionPreferences : SessionValuesDataSource by lazy { InjectionCore.provideSessionValuesDataSource() }

    val settingsDataSource : SettingsDataSource by lazy { InjectionCore.provideSettingsDataSource() }

    /**
     * Show the login screen. In the event that the device doesn't have a device id, this will attempt to
     * retrieve one, as the whole login flow requires the existence of a device id.
     */
    private fun showLoginScreen() {

        // The login flow requires a device id, so one is stored before the login screen starts; an
        // existing non-empty id is kept as it is.
        if (sessionPreferences.deviceId.isNullOrEmpty()) {
            sessionPreferences.deviceUniqueIdentifier = DeviceManager.getIdentifier(this)
        }

        (application as MPowerApplication).navigator.showLoginScreen(this, true)
    }

    /** Show the 'pre-release' message. This is only applicable for 'pre-release' versions of the apps.  */
    private fun showPreReleaseMessage() {
        // Hides the loading indicator and shows the opt-in container, so the user must press
        // Continue before login starts.
        findViewById<RelativeLayout>(R.id.loadingIndicatorContainer).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.optInContainer).visibility = View.VISIBLE
    }

    /**
     * The layout is set before the task-root check, so a duplicate launch still inflates the
     * screen before finishing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        // If we are not the root activity, finish.
        if (!isTaskRoot) {
            finish()
            return
        }

        // Continue and Contact Support are only shown once the opt-in container is made visible by
        // the pre-release path.
        findViewById<Button>(R.id.btnContinue).setOnClickListener({ showLoginScreen() })
        findViewById<Button>(R.id.btnContactSupport).setOnClickListener({ sendLogs() })
    }

    /**
     * Runs on every resume, so the SMS flag and the remote config check are repeated each time the
     * screen comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()

        // Set the feature for sms
        settingsDataSource.otpHasSmsFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

        // Built locally from the same defaults resource as
        // Injection.provideRemoteConfigDataSource, without the repository wrapper.
        val remoteConfigDataSource = FirebaseRemoteConfigDataSource(R.xml.remote_config_defaults)
        remoteConfigDataSource.loadDefaults(object: LoadDataCallback<Void> {
            // A failed load still proceeds with the same pre-release check as success, so the user
            // is never left on the loading indicator.
            override fun onFailure(e: Exception) {
                Logger.w(TAG, "Failed to load default remote config.")

                if (remoteConfigDataSource.isPreRelease) {
                    showPreReleaseMessage()
                } else {
                    showLoginScreen()
                }
            }

            override fun onSuccess(data: Void?) {
                Logger.d(TAG, "Successfully loaded defeault remote config")

                if (remoteConfigDataSource.isPreRelease) {
                    showPreReleaseMessage()
                } else {
                    showLoginScreen()
                }
            }
        })
    }

    companion object {
        /** Class identifier for logging purposes.  */
        private val TAG = SplashScreenActivity::class.java.name
    }
}
