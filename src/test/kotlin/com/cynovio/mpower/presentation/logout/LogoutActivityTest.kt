/*
 * Covers how logout screens get opened and what running one does. setUp starts the tenant and
 * signs in with device information turned on in the compat flags. It also installs a package
 * record under the Play services name, so the app finds that package present. logOut builds a
 * logout screen from an intent and returns the next intent it starts. One test logs out from the
 * navigation drawer and checks that the server session ends and events are synced. The other fires
 * each named trigger, checks the order of the logout screens, and runs the version-incompatible
 * one.
 */
package com.cynovio.mpower.presentation.logout

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.os.Looper
import android.support.design.widget.NavigationView
import android.provider.Settings
import backend.TenantApiServer
import com.cynovio.holmes.broadcast.receiver.LocationProviderChangeReceiver
import com.cynovio.holmes.broadcast.receiver.TimeChangedReceiver
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.domain.run
import com.cynovio.holmes.domain.signIn
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.domain.until
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.presentation.LogoutEvent.Trigger
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LogoutActivityTest {
    private val tenant = TenantApiServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        tenant.start(0)
        // a tenant whose version check turns device information on: a user's logout is recorded as a device event
        signIn(tenant).appCompatFlags = AppCompatFlags.DeviceInformation.flag
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"; applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms" }
        })
    }

    @After fun tearDown() = tenant.stop()

    /**
     * nextStartedActivity hands back the most recent intent first, so the drained list is reversed
     * into the order the app started them.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()

    /** The logout screens the app opened. */
    private fun logoutScreens(): List<Intent> = started().filter { it.component?.className == LogoutActivity::class.java.name }

    /**
     * Null when the intent has no trigger extra.
     */
    private val Intent.trigger get() = getSerializableExtra(LogoutActivity.EXTRA_TRIGGER) as Trigger?

    /** Runs a logout screen the app opened and returns the screen it opens next. */
    private fun logOut(screen: Intent): Intent {
        Robolectric.buildActivity(LogoutActivity::class.java, screen).setup()
        var next: Intent? = null
        // Keeps the first intent the screen starts; until goes on checking while none has been
        // started.
        until { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun logoutFromTheDrawerEndsTheTenantSessionAndSyncsEvents() {
        // the login event the config download records stays pending on the device
        run(InjectionCore.provideDeviceEventMonitoringUseCase(), UseCaseRequest(UserLocationModel(EventStatus.Login))).getOrThrow()
        assertTrue(tenant.deviceEvents.isEmpty())
        val taskList = Robolectric.buildActivity(TaskListActivity::class.java).setup()
        // Drains what the task list started during setup, so logoutScreens below sees only what
        // the menu action starts.
        started()
        taskList.get().findViewById<NavigationView>(R.id.grp_commons_ui_nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        // Idling runs the work the menu action posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = logoutScreens().single()
        assertEquals(Trigger.USER_INITIATED, screen.trigger)
        taskList.pause()

        val next = logOut(screen)
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // The logout must end the session with DELETE /api/auth and send the pending device
        // events, including the login event recorded above.
        assertTrue(tenant.requests.any { it.method == "DELETE" && it.path == "/api/auth" })
        assertTrue(tenant.deviceEvents.isNotEmpty())
    }

    @Test
    fun theNamedTriggersOpenTheLogoutScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Fine location is granted, and both network time and GPS are required, so the two
        // receivers below act on their changes.
        InjectionCore.provideSettingsDataSource().apply { isNetworkTimeRequired = true; isGpsRequired = true }
        // Automatic time off means the time-change receiver sees a manually set clock.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 0)
        TimeChangedReceiver().onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        // The toast is the sign that the time-change handling has run.
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_msg_config_download_manual_date_time) }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        // Location is switched off first, so the provider change reads as location disabled.
        LocationProviderChangeReceiver().onReceive(app, Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_msg_auto_logout_location_disabled) }
        val bus = EventBusFactory.getInstance().eventBus
        bus.post(LogoutEvent(Trigger.VERSION_INCOMPATIBLE))
        bus.post(LogoutEvent(Trigger.INVALID_CONFIGURATION))
        // Bus posts are read straight after posting, so the expected order is the time change,
        // then the location change, then the two posted events.
        val screens = logoutScreens()
        assertEquals(listOf(Trigger.TIME_CHANGED, Trigger.LOCATION_TOGGLED, Trigger.VERSION_INCOMPATIBLE, Trigger.INVALID_CONFIGURATION),
                screens.map { it.trigger })

        // an incompatible version sends the user to the login screen with the compatibility message; no event recorded
        val next = logOut(screens[2])
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertEquals(R.string.msg_all_version_compatibility, next.getIntExtra("com.cynovio.holmes.EXTRA_MESSAGE", -1))
        assertTrue(tenant.deviceEvents.isEmpty())
    }
}
