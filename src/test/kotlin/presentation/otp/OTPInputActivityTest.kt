/*
 * Each test resets process state with freshProcess, drains the main looper, starts a
 * LicenseServer, points the session's auth URL at it and stores a mobile number, all before any
 * activity is built. Checks are made on the requests the server recorded, and tearDown stops the
 * server after every test, failed ones included.
 */
package presentation.otp

import com.cynovio.holmes.domain.until
import com.cynovio.mpower.presentation.login.BackgroundLoginActivity
import com.cynovio.holmes.presentation.config.ConfigDownloadActivity
import backend.TenantApiServer
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.LicenseServer
import com.cynovio.holmes.domain.freshProcess
import com.cynovio.mpower.R
import com.cynovio.mpower.util.Injection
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

@RunWith(RobolectricTestRunner::class)
class OTPInputActivityTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own server.
     */
    private val licence = LicenseServer()

    @Before fun setUp() {
        freshProcess()
        shadowOf(Looper.getMainLooper()).idle()
        licence.start(0)
        Injection.provideSessionValuesDataSource().authUrl = licence.baseUrl
        Injection.provideIReportSessionValues().setMobileNumber("+639171234567")
    }

    @After fun tearDown() = licence.stop()


    @Test
    fun otpScreenValidatesAnEntryAndAsksForANewCode() {
        val activity = Robolectric.buildActivity(OTPInputActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.otp_input)

        // an empty entry stays on the screen
        activity.findViewById<Button>(R.id.btn_validate).performClick()
        // An empty entry sets this error on the field and, as the next line checks, sends nothing.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_empty_otp), input.error.toString())
        assertEquals(0, licence.requests.size)

        input.setText("123456")
        activity.findViewById<Button>(R.id.btn_validate).performClick()
        // Counts are awaited with until, not read right after the click: one request after
        // validating, a second after asking for a new code.
        until { licence.requests.size == 1 }
        activity.findViewById<TextView>(R.id.btn_resend_otp).performClick()
        until { licence.requests.size == 2 }
        assertEquals(listOf("POST", "POST"), licence.requests.map { it.method })
    }

    @Test
    fun backgroundLoginAfterAGrantedOtpReachesTheConfigDownload() {
        // This test alone also needs the tenant server; finally stops it even when until fails.
        val tenant = TenantApiServer().apply { start(0) }
        try {
            // what the licence server's answer to a granted OTP stores: tenant URL and key, the agent's credentials
            Injection.provideSessionValuesDataSource().apply { baseUrl = tenant.baseUrl; tenantKey = tenant.tenantKey }
            Injection.provideIReportSessionValues().setUserName("ana.reyes").setPassword("Field#2024")
            val app = RuntimeEnvironment.getApplication()
            val login = Robolectric.buildActivity(BackgroundLoginActivity::class.java, BackgroundLoginActivity.getDefaultIntent(app)).setup().get()
            // peekNextStartedActivity leaves the intent queued, so repeated polls by until do not
            // consume it.
            until { shadowOf(login).peekNextStartedActivity()?.component?.className == ConfigDownloadActivity::class.java.name }
        } finally {
            tenant.stop()
        }
    }
}
