package com.cynovio.holmes.presentation.config

import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import backend.TenantApiServer
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.util.InjectionCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigDownloadActivityTest {
    private val tenant = TenantApiServer()
    private val app = RuntimeEnvironment.getApplication()
    private val session = InjectionCore.provideSessionValuesDataSource()
    private val settings = InjectionCore.provideSettingsDataSource()

    @After fun tearDown() = tenant.stop()

    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertTrue(cond())
    }

    @Test
    fun configDownloadAfterLoginOpensTheTaskList() {
        tenant.start(0)
        session.baseUrl = tenant.baseUrl
        session.tenantKey = "demo"
        var loggedIn = false
        InjectionCore.provideUseCaseHandler().execute(InjectionCore.provideLoginUseCase(),
                UseCaseRequest(LoginModel("ana.reyes", "Field#2024", "demo")), { loggedIn = true }, { throw it })
        waitUntil { loggedIn }

        val activity = Robolectric.buildActivity(ConfigDownloadActivity::class.java).setup().get()
        waitUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == TaskListActivity::class.java.name }
        assertTrue(settings.lastConfigModifiedDate != null)
    }

    @Test
    fun deviceChecksLeadToTheErrorScreenOrNoAccess() {
        // an offline session skips the download and goes straight to the device checks
        session.isLoggedIn = true
        session.isLoggedInOnline = false
        settings.isNetworkTimeRequired = true
        settings.isGpsRequired = true
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 0)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)

        val activity = Robolectric.buildActivity(ConfigDownloadActivity::class.java).setup().get()
        waitUntil { activity.findViewById<TextView>(R.id.error_message).text.isNotEmpty() }
        assertEquals(app.getString(R.string.error_msg_config_download_manual_date_time_loaction_disabled),
                activity.findViewById<TextView>(R.id.error_message).text.toString())

        // settings in order but no task screens stored: the no-access screen
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
        val second = Robolectric.buildActivity(ConfigDownloadActivity::class.java).setup().get()
        waitUntil { second.supportFragmentManager.findFragmentByTag("com.cynovio.mpower.CONFIG_FRAGMENT") is NoAccessFragment }
    }
}
