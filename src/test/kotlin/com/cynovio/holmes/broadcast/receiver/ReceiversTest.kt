/*
 * Signs in against a local tenant API server and drives broadcast receivers through Robolectric: a
 * connectivity change, a switch to manual time, GPS turned off and an app termination. A
 * subscriber registered for each test collects logout events from the shared event bus.
 */
package com.cynovio.holmes.broadcast.receiver

import android.Manifest
import android.app.Application
import android.app.job.JobScheduler
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import backend.TenantApiServer
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.run
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.service.intent.ApplicationTerminationService
import com.cynovio.holmes.service.intent.installPlayServices
import com.cynovio.holmes.service.intent.signIn
import com.cynovio.holmes.service.intent.until
import com.cynovio.holmes.util.InjectionCore
import com.google.common.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val server = TenantApiServer()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val logouts = mutableListOf<LogoutEvent.Trigger>()
    /**
     * Collects the trigger of each posted LogoutEvent, in order.
     */
    private val subscriber = object { @Subscribe fun on(e: LogoutEvent) { logouts += e.trigger } }

    @Before fun setUp() { server.start(0); signIn(server); EventBusFactory.getInstance().eventBus.register(subscriber) }
    /**
     * The subscriber is unregistered before the server stops.
     */
    @After fun tearDown() { EventBusFactory.getInstance().eventBus.unregister(subscriber); server.stop() }

    @Test
    fun networkChangeStartsTheSpeedTest() {
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Runs the queued main-looper work so the receiver handles the broadcast before the check.
        shadowOf(app.mainLooper).idle()
        // Exactly one job must be pending afterwards.
        assertEquals(1, app.getSystemService(JobScheduler::class.java).allPendingJobs.size)
    }

    @Test
    fun manualTimeAndLocationOffLogTheUserOut() {
        // Both checks are switched on, so manual time and a disabled GPS must each trigger a
        // logout.
        SettingsLocalDataSource.instance.isNetworkTimeRequired = true
        SettingsLocalDataSource.instance.isGpsRequired = true
        // An AUTO_TIME of 0 means automatic network time is off.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 0)
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        // The only logout so far must be TIME_CHANGED.
        until { logouts == listOf(LogoutEvent.Trigger.TIME_CHANGED) }

        // Location permissions are granted before the GPS provider is turned off.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        until { logouts.lastOrNull() == LogoutEvent.Trigger.LOCATION_TOGGLED }
    }

    @Test
    fun applicationTerminationIsRecordedAndSynced() {
        // The DeviceInformation flag is set before the service starts.
        SessionLocalDataSource.getInstance().appCompatFlags = AppCompatFlags.DeviceInformation.flag
        installPlayServices()
        // Creates and starts the service, then calls onTaskRemoved, as happens when the app's task
        // is removed from recents.
        Robolectric.buildService(ApplicationTerminationService::class.java).create().startCommand(0, 1).get().onTaskRemoved(Intent())
        // Each check runs the device event sync and looks for an App Termination event on the
        // server.
        until { run(InjectionCore.provideDeviceEventSyncUseCase()); server.deviceEvents.any { it.toString().contains("App Termination") } }
    }
}
