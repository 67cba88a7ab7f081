/*
 * Runs ConfigDownloadActivity through three outcomes: a fresh login that downloads the tenant
 * configuration, a returning user whose configuration is unchanged, and an offline session that
 * fails the device checks. Each test begins from freshProcess with fine-location permission
 * granted; the two online tests start the local tenant themselves and point the session at it.
 * Success shows as the activity starting TaskListActivity, read with peekNextStartedActivity so
 * the intent stays queued. Failures are read from the error text or from the fragment left under
 * the config tag.
 */
package com.cynovio.holmes.presentation.config

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.provider.Settings
import android.widget.TextView
import backend.TenantApiServer
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.domain.freshProcess
import com.cynovio.holmes.domain.run
import com.cynovio.holmes.domain.signIn
import com.cynovio.holmes.domain.until
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.service.intent.HeartbeatService
import com.cynovio.holmes.service.intent.MessagePollService
import com.cynovio.holmes.service.refdata.RefDataValueService
import com.cynovio.holmes.util.InjectionCore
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
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ConfigDownloadActivityTest {
    private val tenant = TenantApiServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        freshProcess()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun tearDown() = tenant.stop()

    @Test
    fun configDownloadAfterLoginOpensTheTaskList() {
        tenant.start(0)
        val session = InjectionCore.provideSessionValuesDataSource()
        session.baseUrl = tenant.baseUrl
        session.tenantKey = tenant.tenantKey
        // The login result supplies the user whose id becomes the session's agent id below.
        val user = run(InjectionCore.provideLoginUseCase(), UseCaseRequest(LoginModel("ana.reyes", "Field#2024", tenant.tenantKey))).getOrThrow()!!.user!!
        // as the login screen leaves the session
        session.agentId = user.id
        session.isLoggedIn = true

        val activity = Robolectric.buildActivity(ConfigDownloadActivity::class.java).setup().get()
        // A wait bound of 20000 is passed here, well beyond the other waits, because the full
        // configuration download runs before the task list opens.
        until(20000) { shadowOf(activity).peekNextStartedActivity()?.component?.className == TaskListActivity::class.java.name }
        assertTrue(InjectionCore.provideSettingsDataSource().lastConfigModifiedDate != null)
        // Reference data was stored, so its highest version is above zero.
        assertTrue(RefDataValueService().getMaxVersion() > 0)
        // Drains every service start recorded on the application until nextStartedService returns
        // null. Both the heartbeat and message-poll services must be among them, in any order.
        val services = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(services.containsAll(listOf(HeartbeatService::class.java.name, MessagePollService::class.java.name)))
    }

    @Test
    fun aReturningUserWithAnUnchangedConfigReachesTheTaskList() {
        tenant.start(0)
        signIn(tenant)
        // the tenant answers 204 (no body) for a config bundle not changed since the stored date
        val activity = Robolectric.buildActivity(ConfigDownloadActivity::class.java).setup().get()
        // The same TaskListActivity start is expected as on first login, this time following the
        // unchanged-config answer.
        until { shadowOf(activity).peekNextStartedActivity()?.component?.className == TaskListActivity::class.java.name }
    }

    @Test
    fun deviceChecksLeadToTheErrorScreenOrNoAccess() {
        // an offline session skips the download and goes straight to the device checks
        val session = InjectionCore.provideSessionValuesDataSource()
        session.isLoggedIn = true
        session.isLoggedInOnline = false
        val settings = InjectionCore.provideSettingsDataSource()
        // The tenant settings require both checks, and both are then made to fail: automatic time
        // is turned off and location is disabled.
        settings.isNetworkTimeRequired = true
        settings.isGpsRequired = true
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 0)
        locationManager.setLocationEnabled(false)

        // Each call builds a new activity, so every check runs against the settings as they stand
        // at that moment. It waits for non-empty error text and returns it.
        fun errorShown(): String {
            val message = Robolectric.buildActivity(ConfigDownloadActivity::class.java).setup().get().findViewById<TextView>(R.id.error_message)
            until { message.text.isNotEmpty() }
            return message.text.toString()
        }
        // a rooted device, where the tenant forbids it, is refused first
        settings.isRootedDeviceAllowed = false
        ShadowBuild.setTags("test-keys")
        // With the "test-keys" build tags the device is read as rooted, and the rooted error wins
        // even though the time and location checks would fail too.
        assertEquals(app.getString(R.string.error_msg_rooted_device), errorShown())
        ShadowBuild.setTags("release-keys")
        // Once the tags no longer mark a rooted device, the screen reports the time and location
        // failure.
        assertEquals(app.getString(R.string.error_msg_config_download_manual_date_time_loaction_disabled), errorShown())

        // settings in order but no task screens stored: the no-access screen
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        locationManager.setLocationEnabled(true)
        val second = Robolectric.buildActivity(ConfigDownloadActivity::class.java).setup().get()
        // This outcome is read from the fragment under this tag rather than from error text.
        until { second.supportFragmentManager.findFragmentByTag("com.cynovio.mpower.CONFIG_FRAGMENT") is NoAccessFragment }
    }
}
