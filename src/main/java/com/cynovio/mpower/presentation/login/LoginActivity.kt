/*
 * Hosts LoginFragment and wires it to a LoginPresenter, passing this activity as both the
 * navigator and the permission handler. The presenter also gets an optional message id read from
 * the launching intent. The activity opens the other screens the presenter asks for (configuration
 * download, forgot password, change password, privacy policy, terms, a browser URL) and starts the
 * startup service. It runs the location and Wi-Fi permission checks when the presenter calls them.
 * Play Services is checked once at creation, and the presenter is cleaned up in onDestroy.
 * Companion helpers build launch intents that clear the current task.
 */
package com.cynovio.mpower.presentation.login

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACCESS_WIFI_STATE
import android.Manifest.permission.READ_PHONE_STATE
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.commons.extensions.android.getColorCompat
import com.cynovio.holmes.commons.extensions.android.setStatusBarColorCompat
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.activity.extensions.launchBrowserWith
import com.cynovio.holmes.presentation.EasyPermissionProvider
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.commons.ui.activity.TextReaderActivity
import com.cynovio.holmes.presentation.config.ConfigDownloadActivity
import com.cynovio.holmes.presentation.gesture.GestureActivity
import com.cynovio.holmes.service.intent.StartUpIntentService
import com.cynovio.holmes.util.showMessageDialog
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.changepassword.ChangePasswordActivity
import com.cynovio.mpower.presentation.forgotpassword.ForgotPasswordActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesUtil

/**
 * Activity to host [LoginFragment].
 *
 * The main purpose for this activity is just to create the login fragment,
 * create the presenter and connect the fragment and the presenter for the login logic.
 */
class LoginActivity : GestureActivity(showMenu = false), LoginContract.Navigator, LoginContract.Permission {

    /**
     * A new presenter is created on each onCreate and released in onDestroy.
     */
    private var presenter: LoginPresenter? = null
    private var permissionProvider: PermissionProvider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // provider for the runtime permission requests
        permissionProvider = EasyPermissionProvider(this@LoginActivity)


        // Colours the status bar with primary_dark.
        window.setStatusBarColorCompat(getColorCompat(R.color.primary_dark))
        supportActionBar?.setTitle(getString(R.string.app_name))

        // After recreation the existing fragment is found by its tag and reused, so the new
        // presenter is bound to the fragment actually on screen.
        val loginFragment = supportFragmentManager.findFragmentByTag(LOGIN_FRAGMENT) as? LoginFragment ?: LoginFragment()

        // Is -1 when no message extra was given. For example, startActivityFrom yields -1, while
        // startActivityWithMessage(context, id) passes id through.
        val message = intent.getIntExtra(EXTRA_MESSAGE, -1)

        presenter = LoginPresenter(view = loginFragment, navigator = this, permission = this, messageId = message)

        // Adds the fragment only once, so a restored fragment is not added a second time.
        if (!loginFragment.isAdded) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.login_container, loginFragment, LOGIN_FRAGMENT)
                    .commit()
        }

        // A non-recoverable Play Services error shows a warning dialog, and a recoverable one is
        // only logged.
        checkPlayServices()
    }


    override fun onDestroy() {
        // Cleans up the presenter before the activity itself is destroyed.
        presenter?.cleanUp()
        super.onDestroy()
    }


    override fun showConfigDownloadScreen() {
        ConfigDownloadActivity.startActivityFrom(this)
    }


    override fun showForgotPasswordScreen(userName: String) {
        ForgotPasswordActivity.startActivityFrom(this, userName)
    }

    override fun showPrivacyPolicy() {
        TextReaderActivity.startActivity(this, R.string.content_privacy_policy, R.string.activity_title_privacy_policy)
    }

    override fun showTermsAndCondition() {
        TextReaderActivity.startActivity(this, R.string.content_terms_and_conditions, R.string.activity_title_terms_and_conditions)
    }

    override fun runStartUpIntentService() {
        StartUpIntentService.startServiceFrom(this)
    }

    override fun showChangePasswordScreen(authenticateModel: AuthenticateModel) {
        ChangePasswordActivity.startActivityFrom(this, authenticateModel)
    }

    private fun checkPlayServices(): Boolean {
        val apiAvailability = GoogleApiAvailability.getInstance()
        // Availability comes from GoogleApiAvailability, while recoverability and the error text
        // come from GooglePlayServicesUtil.
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Logger.e(TAG, "GoogleApiClient connection has failed: " + GooglePlayServicesUtil
                        .getErrorString(resultCode))
            } else {
                val title = getString(R.string.error_title_warning)
                showMessageDialog(title, getString(R.string.unavailable_google_play_service))
                return false
            }
        }
        return true
    }

    override fun checkLocationPermission() {
        // Both coarse and fine location must already be granted to skip. If only coarse is
        // granted, all three permissions are requested again.
        if (permissionProvider?.hasPermission(ACCESS_COARSE_LOCATION) == true && permissionProvider?.hasPermission(ACCESS_FINE_LOCATION) == true) {
            return
        }

        val rationale = getString(R.string.rationale_location)
        val options = String.format(rationale, getString(R.string.app_name))
        val perms = arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, READ_PHONE_STATE)
        // Coarse and fine location and phone state are requested together under
        // RC_COARSE_FINE_LOCATION.
        permissionProvider?.requestPermissions(String.format(options, options), RC_COARSE_FINE_LOCATION, *perms)
    }

    override fun checkWifiPermission() {
        if (permissionProvider?.hasPermission(ACCESS_WIFI_STATE) == true) {
            return
        }

        val rationale = getString(R.string.rationale_wifi)
        val options = String.format(rationale, getString(R.string.app_name))
        val perms = arrayOf(ACCESS_WIFI_STATE)
        // Uses RC_WIFI_STATE, which keeps Wi-Fi results separate from the location request's code.
        permissionProvider?.requestPermissions(String.format(options), RC_WIFI_STATE, *perms)

    }

    override fun goToUrl(url: String) {
        // Opens the URL through the launchBrowserWith activity extension.
        launchBrowserWith(url)
    }

    companion object {
        /**
         * Tag of the login fragment
         */
        const val LOGIN_FRAGMENT = "com.cynovio.holmes.LOGIN_FRAGMENT"

        private val TAG = LoginActivity::class.java.simpleName
        private const val EXTRA_MESSAGE = "com.cynovio.holmes.EXTRA_MESSAGE"
        private const val RC_COARSE_FINE_LOCATION = 302
        private const val RC_WIFI_STATE = 303

        fun getDefaultIntent(context: Context): Intent = Intent(context, LoginActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK removes the existing task, so login becomes the only screen
            // on the back stack.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        /**
         * Start [LoginActivity] from the [context]
         */
        fun startActivityFrom(context: Context) {
            context.startActivity(getDefaultIntent(context))
        }

        /**
         * Start [LoginActivity] from the [context], with the associate [value]
         */
        fun startActivityWithMessage(context: Context, value: Int){
            val intent = getDefaultIntent(context).apply {
                // The extra is read in onCreate and passed to the presenter as messageId.
                putExtra(EXTRA_MESSAGE, value)
            }
            context.startActivity(intent)
        }
    }
}
