/*
 * Hosts the logout flow. It reads the logout trigger from the intent, reuses or adds a
 * LogoutFragment, and wires a LogoutPresenter with injected use cases. The activity also serves as
 * the presenter's navigator: it opens the login or number registration screen and broadcasts the
 * logout so background work stops. Callers should start it through startActivityWthTrigger, which
 * clears the existing task.
 */
package com.cynovio.mpower.presentation.logout

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu

import com.cynovio.holmes.commons.extensions.android.getColorCompat
import com.cynovio.holmes.commons.extensions.android.setStatusBarColorCompat
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.presentation.LogoutBroadcaster
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.login.LoginActivity
import com.cynovio.mpower.util.Injection

import presentation.register.NumberRegistrationActivity

class LogoutActivity : BaseActivity(false), LogoutContract.Navigator {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logout)

        window.setStatusBarColorCompat(getColorCompat(R.color.primary_dark))

        // Get logout trigger from intent, otherwise use default.
        val trigger = intent.getSerializableExtra(EXTRA_TRIGGER) as LogoutEvent.Trigger?
            ?: LogoutEvent.Trigger.USER_INITIATED

        // Looking the fragment up by tag first means that, after the activity is recreated, the
        // existing fragment is reused instead of a second one being added to login_container.
        val logoutFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as LogoutFragment?
            ?: LogoutFragment().also { fragment ->
                // Add LogoutFragment to the layout.
                supportFragmentManager.beginTransaction().apply {
                    add(R.id.login_container, fragment, FRAGMENT_TAG)
                    commit()
                }
            }


        // The presenter's init attaches itself to the fragment, so no reference is kept here.
        // Because commit() is asynchronous, the fragment's onCreateView runs after this
        // constructor, so its start() call finds the presenter.
        LogoutPresenter(
            logoutFragment,
            this,
            InjectionCore.provideUseCaseHandler(),
            InjectionCore.provideDeviceEventMonitoringUseCase(),
            Injection.provideLogoutUseCase(applicationContext),
            trigger,
            InjectionCore.provideSessionValuesDataSource(),
            InjectionCore.provideDeviceEventSyncUseCase()
        )
    }

    /**
     * Returning false means no options menu is shown on this screen.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return false
    }

    /**
     * The presenter passes false only for VERSION_INCOMPATIBLE, and false opens login with the
     * version compatibility message. For example, trigger NO_ACCESS gives true, which opens a
     * plain login.
     */
    override fun showLoginScreen(withoutMessage: Boolean) {
        if(withoutMessage) LoginActivity.startActivityFrom(this)
        else LoginActivity.startActivityWithMessage(this, R.string.msg_all_version_compatibility)
    }

    override fun showNumberRegistrationScreen() {
        startActivity(Intent(this, NumberRegistrationActivity::class.java))
    }

    override fun stopBackgroundServices(trigger: LogoutEvent.Trigger) {
        LogoutBroadcaster.broadcastLogout(trigger)
    }

    companion object {

        private val TAG = LogoutActivity::class.java.simpleName

        /**
         * Intent extra key for the serialized LogoutEvent.Trigger that onCreate reads.
         */
        var EXTRA_TRIGGER = "com.cynovio.holmes.EXTRA_TRIGGER"
            private set
        private var FRAGMENT_TAG = "com.cynovio.mpower.LOGOUT_FRAGMENT"

        fun startActivityWthTrigger(
            context: Context, trigger: LogoutEvent.Trigger?
        ) {
            val intent = getDefaultIntent(context)
            // A null trigger leaves the extra out, so onCreate falls back to USER_INITIATED.
            if (trigger != null) {
                intent.putExtra(EXTRA_TRIGGER, trigger)
            }

            context.startActivity(intent)
        }

        private fun getDefaultIntent(context: Context): Intent {
            val intent = Intent(context, LogoutActivity::class.java)

            // NEW_TASK lets a non-Activity context start this screen. CLEAR_TASK drops the
            // existing task, so logout becomes the only activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

            return intent
        }
    }
}
