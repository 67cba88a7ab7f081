/*
 * Tests how the use case rewrites a number before sending it, the number screen's input checks and
 * its Snackbar for a licence refusal, and the splash screen's routing for the IREPORT workflow.
 * setUp resets the process, routes the auth URL to a local LicenseServer and grants
 * READ_PHONE_STATE before any screen is built.
 */
package presentation.register

import com.cynovio.holmes.domain.until
import com.cynovio.mpower.presentation.splash.SplashScreenActivity
import com.cynovio.holmes.presentation.WorkFlow
import android.Manifest
import android.os.Looper
import android.support.design.R as DesignR
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.LicenseServer
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.domain.freshProcess
import com.cynovio.mpower.R
import com.cynovio.mpower.data.api.model.OTPRequest
import com.cynovio.mpower.data.api.model.OTPRequestResponse
import com.cynovio.mpower.data.api.web.LicenseService
import com.cynovio.mpower.util.Injection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import otp.usecase.RequestOtpUseCase

@RunWith(RobolectricTestRunner::class)
class NumberRegistrationTest {
    private val licence = LicenseServer()

    @Before fun setUp() {
        freshProcess()
        shadowOf(Looper.getMainLooper()).idle()
        licence.start(0)
        Injection.provideSessionValuesDataSource().authUrl = licence.baseUrl
        // From here on, Robolectric's permission checks answer granted for READ_PHONE_STATE.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    @After fun tearDown() = licence.stop()


    @Test
    fun leadingZeroIsSentInInternationalForm() {
        val sent = ArrayList<String?>()
        val real = Injection.provideAuthService()
        // Delegation sends every LicenseService call to the real service except requestOTP, which
        // first records the userKey, so the test sees the number as the use case rewrote it.
        val recording = object : LicenseService by real {
            override fun requestOTP(request: OTPRequest, callback: LoadDataCallback<OTPRequestResponse>) {
                sent.add(request.userKey); real.requestOTP(request, callback)
            }
        }
        val useCase = RequestOtpUseCase(recording, Injection.provideSessionValuesDataSource(),
                Injection.provideIReportSessionValues())
        val handler = Injection.provideUseCaseHandler()
        // A local form with a leading 0 and separators, a 63 prefix without a plus, and a spaced
        // +63 form must all arrive as one unseparated +63 string.
        for (number in listOf("0917-123 4567", "639171234567", "+63 917 123 4567"))
            handler.execute(useCase, com.cynovio.holmes.commons.usecase.UseCaseRequest(OTPRequest(number, "id", "secret")))
        until { sent.size == 3 }
        assertEquals(listOf("+639171234567", "+639171234567", "+639171234567"), sent)
    }

    @Test
    fun numberScreenRefusesBadNumbersAndShowsTheLicenceRefusal() {
        val activity = Robolectric.buildActivity(NumberRegistrationActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.mobile_number_input)
        val request = activity.findViewById<Button>(R.id.btn_request_otp)

        // An empty entry and one without digits each set a field error, and the check after the
        // loop proves neither was sent.
        for (bad in listOf("", "not a number")) {
            input.setText(bad); request.performClick()
            assertNotNull(input.error)
        }
        assertEquals(0, licence.requests.size)

        input.setText("0917 123 4567"); request.performClick()
        until { licence.requests.isNotEmpty() }
        // The Snackbar's message view, found by the design library's snackbar_text id, must exist
        // before its text is read.
        until { activity.findViewById<TextView>(DesignR.id.snackbar_text) != null }
        assertEquals("This device is not registered or has been deactivated.",
                activity.findViewById<TextView>(DesignR.id.snackbar_text).text.toString())
    }

    @Test
    fun startWithTheMobileNumberWorkflowOpensTheNumberScreen() {
        Injection.provideSessionValuesDataSource().workflow = WorkFlow.IREPORT.name
        Injection.provideIReportSessionValues().setMobileNumber("+639171234567")
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // Asserted straight after setup, with no until, so the splash must start the number screen
        // while being set up.
        assertEquals(NumberRegistrationActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
