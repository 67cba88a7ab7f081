/*
 * Exercises the change-password screen for the account the tenant server signs in here. setUp
 * starts the tenant and resets the process. It then runs the login use case and copies the user's
 * ids, the last password and the logged-in flag into the session. screen opens the activity
 * through startActivityFrom with the login model and builds it from the intent that call recorded.
 * One test enters a password that meets the policy and follows it to the server and the config
 * download. The other checks that weak or mismatched entries keep the button off and the server
 * password unchanged, and that skip still moves on.
 */
package com.cynovio.mpower.presentation.changepassword

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.TenantApiServer
import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.domain.freshProcess
import com.cynovio.holmes.domain.run
import com.cynovio.holmes.domain.until
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.presentation.config.ConfigDownloadActivity
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** ben.cruz must change his password at login. */
@RunWith(RobolectricTestRunner::class)
class ChangePasswordActivityTest {
    private val tenant = TenantApiServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set in setUp from the login result and handed to the screen's start method; reading it
     * before setUp throws.
     */
    private lateinit var model: AuthenticateModel

    @Before fun setUp() {
        tenant.start(0)
        freshProcess()
        val session = InjectionCore.provideSessionValuesDataSource()
        session.baseUrl = tenant.baseUrl
        session.tenantKey = tenant.tenantKey
        // A failed login makes getOrThrow throw, so setUp never goes on without a model.
        model = run(InjectionCore.provideLoginUseCase(), UseCaseRequest(LoginModel("ben.cruz", "Field#2025", tenant.tenantKey))).getOrThrow()!!
        // as the login screen leaves the session
        session.agentId = model.user!!.id
        session.tenantId = model.user!!.tenantId
        session.lastPassword = "Field#2025"
        session.isLoggedIn = true
    }

    @After fun tearDown() = tenant.stop()

    /** The screen the app opens this one from (an activity context). */
    private fun login() = Robolectric.buildActivity(Activity::class.java).get()

    private fun screen(): ChangePasswordActivity {
        ChangePasswordActivity.startActivityFrom(login(), model)
        // startActivityFrom only records an intent on the shadow application; building from that
        // intent gives the screen the extras the start method put there.
        return Robolectric.buildActivity(ChangePasswordActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    @Test
    fun aGoodPasswordIsSentThenTheConfigDownloads() {
        val activity = screen()
        val change = activity.findViewById<Button>(R.id.change_button)
        activity.findViewById<EditText>(R.id.new_password).setText("Better#2026")
        activity.findViewById<EditText>(R.id.confirm_password).setText("Better#2026")
        // Both fields match and meet the policy, so the button must turn on with no failure text
        // once the tenant's policy has been applied.
        until { change.isEnabled && activity.findViewById<TextView>(R.id.password_policy_failed).text.isEmpty() }
        // each rule met stands on its own line
        assertTrue(activity.findViewById<TextView>(R.id.password_policy_success).text.lines().contains(app.getString(R.string.error_password_match).trim()))
        // peekNextStartedActivity below leaves the intent in place, so until can check it
        // repeatedly.
        change.performClick()
        until { shadowOf(app).peekNextStartedActivity()?.component?.className == ConfigDownloadActivity::class.java.name }
        // The tenant must now hold the new password for this user.
        assertEquals("Better#2026", tenant.passwordOf("ben.cruz"))
    }

    @Test
    fun weakOrMismatchedPasswordsAreRefusedAndSkipGoesToTheConfigDownload() {
        val activity = screen()
        val change = activity.findViewById<Button>(R.id.change_button)
        val failed = activity.findViewById<TextView>(R.id.password_policy_failed)
        val newPassword = activity.findViewById<EditText>(R.id.new_password)
        val confirm = activity.findViewById<EditText>(R.id.confirm_password)
        newPassword.setText("weak")
        confirm.setText("weak")
        // the policy arrives from the tenant; the weak password fails it
        until { failed.text.isNotEmpty() }
        // The button stays off while any rule of the policy fails.
        assertFalse(change.isEnabled)

        newPassword.setText("Better#2026")
        confirm.setText("Better#2027")
        // A strong password with a different confirmation keeps the button off as well.
        assertFalse(change.isEnabled)
        change.performClick()
        // A click while disabled must still clear the new password field and send nothing, so the
        // server keeps the old password.
        assertEquals("", newPassword.text.toString())
        assertEquals("Field#2025", tenant.passwordOf("ben.cruz"))

        val skip = activity.findViewById<Button>(R.id.skip_button)
        assertEquals(View.VISIBLE, skip.visibility)
        skip.performClick()
        // Skip leads to the config download without any password change.
        assertEquals(ConfigDownloadActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
