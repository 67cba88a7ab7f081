/*
 * Hosts the settings screen. It builds the navigation drawer through DrawerDelegate and adds
 * SettingsFragment as the screen's view. It also wires a SettingsPresenter to that view, using
 * data sources and use cases from InjectionCore. The activity acts as the presenter's Navigator,
 * opening the config download screen on request. Between onResume and onPause, a broadcast
 * receiver listens for task sync status and refreshes the task counts shown in the drawer.
 */
package com.cynovio.holmes.presentation.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.presentation.DrawerDelegate
import com.cynovio.holmes.presentation.config.ConfigDownloadActivity
import com.cynovio.holmes.service.intent.TaskSyncUtil
import com.cynovio.holmes.util.InjectionCore

class SettingsActivity : AppCompatActivity(), SettingsContract.Permission, SettingsContract.Navigator {

    companion object {
        /**
         * Log tag, the fully qualified class name.
         */
        private val TAG = SettingsActivity::class.java.name

        /**
         * Fragment tag used when adding SettingsFragment to the container.
         */
        const val TAG_SETTINGS_FRAGMENT = "com.cynovio.holmes.SETTINGS_FRAGMENT"

        fun startActivityFrom(context: Context) {
            val intent = Intent(context, SettingsActivity::class.java)
            // CLEAR_TASK only takes effect together with NEW_TASK; together they replace the whole
            // existing task so Settings becomes its root, and NEW_TASK also allows starting from a
            // non-activity context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
        }
    }

    /**
     * Set in onCreate; the receiver's safe call skips the refresh while it is null.
     */
    private var drawerDelegate: DrawerDelegate? = null

    private var toggle: ActionBarDrawerToggle? = null

    /**
     * Built in onCreate from the fragment and this activity as navigator.
     */
    private var presenter: SettingsContract.Presenter? = null

    private var view: SettingsContract.View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // These use cases feed the drawer's task screens, unread messages, web views and
        // per-screen task counts.
        val useCaseHandler = InjectionCore.provideUseCaseHandler()
        val getAllTaskScreenUseCase = InjectionCore.provideAllTaskScreenUseCase()
        val getAllUnreadMessagesUseCase = InjectionCore.provideGetAllUnreadMessageUseCase(this)
        val getAllWebViewUseCase = InjectionCore.provideGetAllWebViewUseCase()
        val attachTaskCountToTaskScreensUseCase = InjectionCore.provideAttachTaskCountToTaskScreenUseCase(this)

        drawerDelegate = DrawerDelegate(
                useCaseHandler = useCaseHandler,
                getAllTaskScreenUseCase = getAllTaskScreenUseCase,
                getAllUnreadMessagesUseCase = getAllUnreadMessagesUseCase,
                getAllWebViewUseCase = getAllWebViewUseCase,
                attachTaskCountToTaskScreenUseCase = attachTaskCountToTaskScreensUseCase,
                sessionPreferences = SessionLocalDataSource.getInstance()
        )

        drawerDelegate?.initializeDrawer(
                activity = this,
                toolbarId = R.id.toolbar_settings,
                drawerLayoutId = R.layout.activity_settings,
                menuId = R.id.nav_settings)

        val fragment = SettingsFragment()
        ActivityUtils.addFragment(
                fm = supportFragmentManager,
                containerId = R.id.grp_settings_fragmentContainer,
                fragment = fragment,
                tag = TAG_SETTINGS_FRAGMENT)
        // Must be assigned before the presenter is built below, which dereferences it with !!.
        view = fragment

        presenter = SettingsPresenter(
                view = view!!,
                navigator = this,
                settingsDataSource = SettingsLocalDataSource.instance,
                useCaseHandler = InjectionCore.provideUseCaseHandler(),
                checkConfigUpdateUseCase = InjectionCore.provideCheckConfigUpdateUseCase(),
                checkRefDataUpdateUseCase = InjectionCore.provideCheckRefDataUpdateUseCase()
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true lets the menu be displayed, though nothing is inflated into it.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // When toggle is null the elvis yields false, leaving the item to default handling.
        return toggle?.onOptionsItemSelected(item) ?: false
    }

    private val taskSyncFinishedBroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(TAG, "Broadcast message received. action = ${intent.action}")

            // Recomputes the task counts attached to the drawer's task screens after a sync status
            // broadcast.
            drawerDelegate?.attachTaskCountToTaskScreen(activity = this@SettingsActivity)
        }
    }

    override fun onPause() {
        super.onPause()

        try {
            // Pairs with the registration in onResume, so broadcasts are handled only while the
            // activity is in the foreground.
            unregisterReceiver(taskSyncFinishedBroadcastReceiver)
        } catch (e: Exception) {
            // Throws exception when already unregistered, we avoid it in this project.
        }
    }

    override fun onResume() {
        super.onResume()

        // The filter from TaskSyncUtil selects the task sync status broadcasts the receiver
        // handles.
        registerReceiver(taskSyncFinishedBroadcastReceiver, TaskSyncUtil.createTaskSyncStatusIntentFilter())
    }

    override fun showConfigDownload() {
        // Called by the presenter through the Navigator interface.
        ConfigDownloadActivity.startActivityFrom(context = this)
    }
}
