/*
 * Tests the forgot-password screen, which loads the tenant's recovery page in a WebView and leads
 * back to the login screen once the page leaves the recovery flow. openFor opens the screen
 * through its own start method and builds it from the intent that call recorded. decrypt reverses
 * the user name encoding, so the test can read what the URL carries. The second test calls the
 * WebView client's page callbacks directly with made-up URLs and reads the login intents they
 * start.
 */
package com.cynovio.mpower.presentation.forgotpassword

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import backend.TenantApiServer
import com.cynovio.holmes.domain.freshProcess
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordActivityTest {
    private val tenant = TenantApiServer()
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() = tenant.stop()

    /** The screen the app opens this one from (an activity context). */
    private fun login() = Robolectric.buildActivity(Activity::class.java).get()

    /** The user name as AESCryptor.encrypt sent it (IV first, then the AES/CBC cipher text). */
    private fun decrypt(value: String): String {
        // URL-safe Base64, since the value travels in a query string.
        val bytes = Base64.getUrlDecoder().decode(value)
        // The key is the first 16 bytes of a SHA-256 digest of a fixed phrase, which gives an
        // AES-128 key.
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("holmes-credentials".toByteArray()).copyOf(16), "AES")
        // The first 16 bytes of the decoded value are the IV.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, key, IvParameterSpec(bytes.copyOf(16))) }
        // Everything after the IV is cipher text; doFinal removes the PKCS5 padding.
        return String(cipher.doFinal(bytes.copyOfRange(16, bytes.size)))
    }

    private fun openFor(userName: String): ForgotPasswordActivity {
        ForgotPasswordActivity.startActivityFrom(login(), userName)
        return Robolectric.buildActivity(ForgotPasswordActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    @Test
    fun theRecoveryPageOpensWithTheUserName() {
        tenant.start(0)
        freshProcess()
        InjectionCore.provideSessionValuesDataSource().baseUrl = tenant.baseUrl
        val url = shadowOf(openFor("ana.reyes").findViewById<WebView>(R.id.webview)).lastLoadedUrl
        // The page is on the tenant's base URL, and the user name follows username= in encrypted
        // form, not as text.
        assertTrue(url.startsWith("${tenant.baseUrl}/Account/ForgotPassword?username="))
        assertEquals("ana.reyes", decrypt(url.substringAfter("username=")))
        // The URL is fetched for real, so the page must exist on the server.
        assertTrue(URL(url).readText().contains("Send reset link"))
    }

    @Test
    fun leavingThePageReturnsToTheLoginScreenWithItsMessage() {
        fun next(): Intent = shadowOf(app).nextStartedActivity
        val client = shadowOf(openFor("ana.reyes").findViewById<WebView>(R.id.webview)).webViewClient
        // Starting to load the login page counts as giving up: the login screen opens with the
        // cancelled message.
        client.onPageStarted(null, "http://tenant/Account/Login", null)
        next().let {
            assertEquals(LoginActivity::class.java.name, it.component?.className)
            assertEquals(R.string.toast_forgot_password_cancelled, it.getIntExtra("com.cynovio.holmes.EXTRA_MESSAGE", -1))
        }
        client.onPageFinished(null, "http://tenant/Account/ChangePasswordOnLogin")
        // Once the change-on-login page has finished, a move to the home page counts as success
        // and brings the success message instead.
        client.onPageStarted(null, "http://tenant/Home", null)
        assertEquals(R.string.toast_change_password_successful, next().getIntExtra("com.cynovio.holmes.EXTRA_MESSAGE", -1))
    }
}
