/*
 * Hosts the background login screen and acts as its navigator. onCreate reads the
 * version-compatibility extra, checks Play Services and the location and Wi-Fi permissions, and
 * shows a persistent snackbar when the versions are incompatible. It then adds a new
 * BackgroundLoginFragment and builds the presenter, which gets that fragment as its view and this
 * activity as its navigator. onStart hands the presenter to the fragment. The presenter then calls
 * back here to open the task list or the configuration download, or to read the inherited service
 * groups.
 */
package com.cynovio.mpower.presentation.login

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACCESS_WIFI_STATE
import android.Manifest.permission.READ_PHONE_STATE
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.presentation.EasyPermissionProvider
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.service.LoginService
import com.cynovio.holmes.service.PermissionService
import com.cynovio.holmes.service.UserService
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.showMessageDialog
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.AuthenticateActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil

/**
 * Activity to handle background login.
 */
internal class BackgroundLoginActivity : AuthenticateActivity(), BackgroundLoginContract.Navigator {

    /**
     * Built in setPresenter only when view is non-null, and handed to the fragment in onStart.
     */
    private var presenter: BackgroundLoginContract.Presenter? = null
    private var view: BackgroundLoginContract.View? = null
    private var isMobileWebVersionCompatible: Boolean = false
    private var permissionProvider: PermissionProvider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Defaults to true, so an intent without this extra counts as compatible and shows no
        // snackbar.
        isMobileWebVersionCompatible = intent.getBooleanExtra(BackgroundLoginActivity.EXTRA_IS_MOBILE_WEB_VERSION_COMPATIBLE, true)

        // These checks only log, show a dialog or request permissions; none of them stops the
        // fragment and presenter setup below.
        checkPlayServices()
        checkLocationPermission()
        checkWifiPermission()

        if (!isMobileWebVersionCompatible) {
            Snackbar.make(findViewById(android.R.id.content), this.resources.getString(R.string.msg_all_version_compatibility), Snackbar.LENGTH_INDEFINITE).show()
        }

        // reset the dismissed state of the internet connection message
        sessionPreferences?.resetDismissedInternetConnectionMessage()

        // A new fragment is created on every onCreate and kept as the contract view.
        view = BackgroundLoginFragment()

        ActivityUtils.addFragment(supportFragmentManager, R.id.login_container, view as Fragment, FRAGMENT_TAG)

        // Must run after view is assigned, since setPresenter does nothing while view is null.
        setPresenter()
    }

    override fun onStart() {
        // Assigned before super.onStart, which runs pending fragment work, so the fragment's
        // onCreateView finds a presenter when it calls start.
        view?.presenter = presenter
        super.onStart()
    }

    /**
     * Returns the serviceGroups list inherited from AuthenticateActivity as is.
     */
    override fun getServiceGroupList(): List<ServiceGroup> = serviceGroups

    override fun showDownloadConfigurationScreen() {
        // Delegates to the inherited onDownloadConfigurations with a null argument.
        onDownloadConfigurations(null)
    }

    override fun showTaskListScreen() {
        startActivity(TaskListActivity.getDefaultIntent(context))
    }

    private fun setPresenter() {
        view?.let {
            val cure = InjectionCore
            // All data sources come from InjectionCore; the fragment is passed as the view and
            // this activity as the navigator.
            presenter = BackgroundLoginPresenter(cure.provideSessionValuesDataSource(), cure.provideSettingsDataSource(),
                    cure.provideIReportSessionValues(), cure.provideRemoteConfigDataSource(),
                    PermissionService(), LoginService(), UserService(), it, this, cure.provideConvertAgentGeolocationToDeviceEventUseCase())
        }
    }

    private fun checkLocationPermission() {
        // A new provider is created on each check, and checkWifiPermission replaces this one with
        // its own.
        permissionProvider = EasyPermissionProvider(this@BackgroundLoginActivity)
        // Either coarse or fine location is enough to skip the request. Otherwise coarse, fine and
        // phone-state permissions are requested together.
        if (permissionProvider?.hasPermission(ACCESS_COARSE_LOCATION) == true || permissionProvider?.hasPermission(ACCESS_FINE_LOCATION) == true) {
            return
        }

        val rationale = getString(R.string.rationale_location)
        // The rationale text is formatted with the app name before it is shown.
        val options = String.format(rationale, getString(R.string.app_name))
        val perms = arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, READ_PHONE_STATE)
        permissionProvider?.requestPermissions(String.format(options, options), RC_COARSE_FINE_LOCATION, *perms)
    }

    private fun checkWifiPermission() {
        permissionProvider = EasyPermissionProvider(this@BackgroundLoginActivity)
        if (permissionProvider?.hasPermission(ACCESS_WIFI_STATE) == true) {
            return
        }

        val rationale = getString(R.string.rationale_wifi)
        val options = String.format(rationale, getString(R.string.app_name))
        val perms = arrayOf(ACCESS_WIFI_STATE)
        permissionProvider?.requestPermissions(String.format(options), RC_WIFI_STATE, *perms)

    }

    /**
     * Returns true when Play Services is available or the error is user-recoverable, in which case
     * it is only logged. For any other error it shows a warning dialog and returns false.
     */
    private fun checkPlayServices(): Boolean {
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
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

    companion object {
        /**
         * Intent extra telling whether the mobile version is compatible with the web version
         */
        var EXTRA_IS_MOBILE_WEB_VERSION_COMPATIBLE = "com.cynovio.holmes.EXTRA_IS_VERSION_COMPATIBLE"
            private set
        /**
         * Tag under which the fragment is added to login_container.
         */
        private const val FRAGMENT_TAG = "com.cynovio.holmes.LOGIN_FRAGMENT"
        private val TAG = BackgroundLoginActivity::class.java.simpleName
        /**
         * Request codes that tell location and Wi-Fi permission results apart.
         */
        private var RC_COARSE_FINE_LOCATION = 302
        private var RC_WIFI_STATE = 303

        /**
         * Creates the intent that starts [BackgroundLoginActivity]
         */
        fun getDefaultIntent(context: Context): Intent = Intent(context, BackgroundLoginActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK makes this activity the root of a fresh task, so Back does
            // not return to earlier screens.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
    }

}
