/*
 * Hosts the configuration download screen. On creation it places a ConfigDownloadFragment in
 * config_container and builds a ConfigDownloadPresenter that uses that fragment as its view and
 * this activity as its navigator, along with data sources and use cases from InjectionCore. The
 * presenter is started in onStart and also gets location provider toggles from the event bus. The
 * navigator calls it makes become screen changes, a logout broadcast or background service starts.
 */
package com.cynovio.holmes.presentation.config

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.android.getColorCompat
import com.cynovio.holmes.commons.extensions.android.setStatusBarColorCompat
import com.cynovio.holmes.commons.ui.util.isVisible
import com.cynovio.holmes.location.service.DeviceEventMonitoringService
import com.cynovio.holmes.location.service.LocationProviderChangedEvent
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.presentation.LogoutBroadcaster
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.service.intent.ApplicationTerminationService
import com.cynovio.holmes.service.intent.HeartbeatService
import com.cynovio.holmes.service.intent.MessagePollService
import com.cynovio.holmes.service.intent.TaskDisplayTextUpdateService
import com.cynovio.holmes.util.InjectionCore
import com.google.common.eventbus.Subscribe

class ConfigDownloadActivity : BaseActivity(), ConfigDownloadContract.Navigator {

    /**
     * Built on first use, so the purging invoker is only obtained once
     * startArchivedTaskPurgeService is called.
     */
    private val historyPurgingInvoker by lazy {
        InjectionCore.provideHistoryPurgingServiceInvoker()
    }

    /**
     * Null until onCreate runs, so the safe calls below make a location event or start before that
     * do nothing.
     */
    private var presenter: ConfigDownloadContract.Presenter? = null

    // Delivered by the event bus when the device's location providers are switched on or off.
    @Subscribe
    private fun onLocationChanged(event: LocationProviderChangedEvent) {
        presenter?.locationToggled(event.enabled)
    }

    /**
     * Every logout asked for through this navigator carries the LOCATION_TOGGLED trigger.
     */
    override fun logout() {
        LogoutBroadcaster.broadcastLogout(LogoutEvent.Trigger.LOCATION_TOGGLED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)
        window.setStatusBarColorCompat(getColorCompat(R.color.primary_dark))
        val fragment = ConfigDownloadFragment()
        // The fragment is committed before the presenter is built, and that same fragment instance
        // is passed to the presenter as its view.
        supportFragmentManager.beginTransaction().replace(R.id.config_container, fragment, FRAGMENT_TAG).commit()
        presenter = ConfigDownloadPresenter(fragment, this,
            InjectionCore.provideSessionValuesDataSource(),
            InjectionCore.provideSettingsDataSource(),
            InjectionCore.provideUseCaseHandler(),
            InjectionCore.provideConfigDownloadUseCase(this),
            InjectionCore.provideRegisterFcmToWebUseCase(),
            InjectionCore.provideAllTaskScreenUseCase(),
            InjectionCore.provideCheckRootedDeviceUseCase(this),
            InjectionCore.provideCheckDeviceLocationSettingsUseCase(this),
            InjectionCore.provideCheckDeviceTimeSettingsUseCase(this))
    }

    /**
     * Returning false keeps any options menu from being shown on this screen.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return false
    }

    override fun onStart() {
        super.onStart()
        // Starting the presenter here rather than in onCreate repeats the start each time the
        // activity becomes visible again.
        presenter?.start()
    }

    override fun restartLocationService() {
        DeviceEventMonitoringService.restartFrom(this)
    }

    override fun showNoAccessScreen() {
        // The swap is skipped when the activity is hidden or destroyed. commitAllowingStateLoss
        // lets it go through after state has been saved, where commit would throw.
        if (isVisible() && !isDestroyed) {
            val fragment = NoAccessFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.config_container, fragment, FRAGMENT_TAG).commitAllowingStateLoss()
        }
    }

    override fun showTaskListScreen() {
        TaskListActivity.startActivityFrom(this)
    }

    override fun startApplicationTerminateService() {
        ApplicationTerminationService.startServiceFrom(this)
    }

    override fun startArchivedTaskPurgeService() {
        historyPurgingInvoker.startServiceFrom(this)
    }

    override fun startTaskDisplayTextUpdateService() {
        TaskDisplayTextUpdateService.startServiceFrom(this)
    }

    override fun startHeartbeatService() {
        HeartbeatService.startServiceFrom(this)
    }

    override fun startMessagePollService() {
        MessagePollService.startServiceFrom(this)
    }

    companion object {
        /**
         * The download and no-access fragments share this tag, so each replace leaves one tagged
         * fragment in the container.
         */
        private var FRAGMENT_TAG = "com.cynovio.mpower.CONFIG_FRAGMENT"

        fun startActivityFrom(context: Context) {
            val intent = Intent(context, ConfigDownloadActivity::class.java)
            // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK removes the
            // task's existing activities so this screen becomes its root.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
        }
    }
}
