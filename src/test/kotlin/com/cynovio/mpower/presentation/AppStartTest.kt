/*
 * Starts the app the way the launcher does and follows it through splash, login, inactivity logout
 * and support mail under Robolectric. Before each test, freshProcess runs and the main looper is
 * idled. A licence server and a tenant server then start on free ports, and the session's auth URL
 * is pointed at the licence server. launch resolves the manifest's launcher activity, runs it and
 * returns the intent it starts, which loginScreen builds the login activity from. registeredDevice
 * fills the session as a registration answer would. waitFor polls a condition while idling the
 * main looper, so work posted back there by a login can finish.
 */
package com.cynovio.mpower.presentation

import org.robolectric.shadows.ShadowEnvironment
import org.junit.Assert.assertArrayEquals
import com.cynovio.mpower.presentation.splash.SplashScreenActivity
import android.os.Environment
import android.net.Uri
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.design.widget.TextInputLayout
import android.widget.EditText
import backend.LicenseServer
import backend.TenantApiServer
import com.cynovio.holmes.domain.freshProcess
import com.cynovio.holmes.presentation.config.ConfigDownloadActivity
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.login.LoginActivity
import com.cynovio.mpower.presentation.logout.LogoutActivity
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * A getter rather than a stored value, so each use reads the application as it stands after
     * freshProcess.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val licence = LicenseServer()
    private val tenant = TenantApiServer()

    @Before
    fun startServers() {
        freshProcess()
        shadowOf(Looper.getMainLooper()).idle() // the app's remote config load sets the default authUrl first
        licence.start(0)
        tenant.start(0)
        // This must follow the idle above; set any earlier, it would be replaced by the default
        // the config load writes.
        InjectionCore.provideSessionValuesDataSource().authUrl = licence.baseUrl
    }

    @After
    fun stopServers() {
        licence.stop()
        tenant.stop()
    }

    /** Starts the app as Android does, through the manifest's launcher, and returns the screen it opens next. */
    private fun launch(): Intent {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launcher.component!!.className) as Class<Activity>
        // setup runs create, start and resume, so the splash's start-up logic has run before its
        // next started intent is read.
        val splash = Robolectric.buildActivity(type, launcher).setup().get()
        // Returns the intent the splash started, or null if it started none.
        return shadowOf(splash).nextStartedActivity
    }

    private fun loginScreen(): Activity = Robolectric.buildActivity(LoginActivity::class.java, launch()).setup().get()

    private fun Activity.logIn(user: String, password: String) {
        findViewById<EditText>(R.id.user_name).setText(user)
        findViewById<EditText>(R.id.password).setText(password)
        findViewById<android.view.View>(R.id.sign_in_button).performClick()
    }

    /**
     * Waits up to ten seconds of wall time, checking every 20 ms and idling the main looper
     * between checks so callbacks posted there run. It returns false on timeout, which the callers
     * turn into a failed assertion.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < deadline) {
            if (condition()) return true
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return false
    }

    /** The licence server's registration of this device, as its answer would have left the session. */
    private fun registeredDevice() {
        val session = InjectionCore.provideSessionValuesDataSource()
        session.deviceId = "device-01"
        session.baseUrl = tenant.baseUrl
        session.tenantKey = "demo"
    }

    /**
     * Each call takes the most recent started intent off the activity's record; it is null when
     * nothing is left.
     */
    private fun startedNext(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun startShowsTheSplashThenTheLoginScreen() {
        assertTrue(app is MPowerApplication)
        // The launcher must open the splash, and the splash must go straight to the login screen.
        assertEquals(LoginActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun wrongPasswordIsRefusedWithTheServersMessage() {
        registeredDevice()
        loginScreen().logIn("ana.reyes", "wrong")
        // The toast text is matched word for word against the message this refusal must show.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "The user name or password is incorrect." })
    }

    @Test
    fun loginFromTheStartIsRefusedByTheLicenceServerAndEmptyFieldsAreCaughtFirst() {
        val login = loginScreen()
        login.logIn("", "Field#2024")
        // An empty user name must be caught on the screen with the field-required error.
        assertEquals(app.getString(R.string.error_field_required),
                login.findViewById<TextInputLayout>(R.id.txt_input_layout_user_name).error.toString())
        // No request reaches the licence server while a field is empty.
        assertTrue(licence.requests.isEmpty())

        login.logIn("ana.reyes", "Field#2024")
        // Without registeredDevice the session holds no registration, and the licence check
        // refuses with the not-registered message.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "This device is not registered or has been deactivated." })
    }

    @Test
    fun rightPasswordBehindTheLicenceCheckReachesTheConfigDownload() {
        registeredDevice()
        val login = loginScreen()
        login.logIn("ana.reyes", "Field#2024")
        // Both servers accept here, so the login screen must move on to the config download.
        assertTrue(waitFor { startedNext(login) == ConfigDownloadActivity::class.java.name })
    }

    @Test
    fun storedCredentialsLogInOfflineWhileTheTenantIsDown() {
        registeredDevice()
        val online = loginScreen()
        online.logIn("ana.reyes", "Field#2024")
        assertTrue(waitFor { startedNext(online) == ConfigDownloadActivity::class.java.name })
        // From here the tenant cannot answer, so the second login can only succeed on what the
        // first one stored.
        tenant.stop()
        // A remembered user name sends the login through the licence pre-check again, which its stand-in refuses.
        InjectionCore.provideSessionValuesDataSource().lastUserName = null
        val offline = loginScreen()
        offline.logIn("ana.reyes", "Field#2024")
        assertTrue(waitFor { startedNext(offline) == ConfigDownloadActivity::class.java.name })
    }

    @Test
    fun inactivityEndsTheSessionOnTheLogoutScreen() {
        // Only the session values the task list reads are set; no server login takes place.
        InjectionCore.provideSettingsDataSource().timeout = 2000
        InjectionCore.provideSessionValuesDataSource().isLoggedIn = true
        InjectionCore.provideSessionValuesDataSource().agentId = "agent-1"
        Robolectric.buildActivity(TaskListActivity::class.java).setup()
        // Advances the main looper three seconds of simulated time so the inactivity timeout set
        // above can run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The sequence ends at the first null, so it drains every intent the application started
        // and looks for the logout screen among them.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }
        assertTrue(started.contains(LogoutActivity::class.java.name))
    }

    @Test
    fun contactSupportOnTheSplashMailsTheZippedLogsToTheSupportAddress() {
        // Storage reports mounted before the splash is built, so the contact-support path finds it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        splash.findViewById<android.view.View>(R.id.btnContactSupport).performClick()
        // Started intents are drained until the one with request code 4; that one is a chooser
        // whose EXTRA_INTENT holds the mail.
        val chooser = generateSequence { shadowOf(splash).nextStartedActivityForResult }.first { it.requestCode == 4 }
        val mail = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf("support@localhost"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // The attachment must be a content URI from the app's file provider, not a file path.
        assertEquals("content://com.cynovio.mpower.fileprovider/logs/logs.zip", mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }
}
