/*
 * Runs the app's web service against local HTTP servers. A TenantApiServer is started for each
 * test instance and stopped after each test, and a LicenseServer is used for the registration
 * check. call() turns a LoadDataCallback into a Result. Tests set the session's URLs and ids
 * before asking the injectors for services, then read the servers' recorded requests to check
 * headers and order.
 */
package com.cynovio.holmes.data.source.remote.web

import android.os.Looper
import backend.LicenseServer
import backend.TenantApiServer
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.data.source.remote.UsersRemoteDataSource
import com.cynovio.holmes.domain.freshProcess
import com.cynovio.holmes.domain.run
import com.cynovio.holmes.domain.signIn
import com.cynovio.holmes.domain.until
import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.data.api.model.RegistrationCheckRequest
import com.cynovio.mpower.util.Injection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tenant API (login, session cookie + XSRF header, silent re-login) and the licence server, as the app calls them. */
@RunWith(RobolectricTestRunner::class)
class MPowerWebServiceTest {
    /**
     * Port 0 lets the system choose a free port; the chosen one is reached through baseUrl.
     */
    private val server = TenantApiServer().also { it.start(0) }

    @After fun tearDown() = server.stop()

    /**
     * until() polls for up to 15 s, idling the main looper between checks, and throws "timed out"
     * if no callback arrives.
     */
    private fun <T> call(start: (LoadDataCallback<T>) -> Unit): Result<T?> {
        var result: Result<T?>? = null
        start(object : LoadDataCallback<T> {
            override fun onSuccess(model: T?) { result = Result.success(model) }
            override fun onFailure(e: Exception) { result = Result.failure(e) }
        })
        until { result != null }
        return result!!
    }

    /**
     * An authenticated call, used to see which cookies and headers the client sends after login.
     */
    private fun unreadMessages() = call<List<Message>> { InjectionCore.provideWebService()!!.downloadUnreadMessages(it) }.getOrThrow()

    @Test
    fun loginKeepsTheSessionForTheNextCallAndAWrongPasswordIsRefused() {
        // Clears the app's singletons so the web service is built again with the base URL set just
        // below.
        freshProcess()
        InjectionCore.provideSessionValuesDataSource().apply { baseUrl = server.baseUrl; agentId = "agent-1001" }
        val users = UsersRemoteDataSource(InjectionCore.provideWebService()!!)
        val login = { password: String -> call<AuthenticateModel> { users.loginUser(LoginModel("ana.reyes", password, server.tenantKey), it) } }

        // The wrong password is tried first and fails with a NetworkException carrying HTTP 400;
        // the right one then succeeds with the user's id.
        assertEquals(400, (login("wrong").exceptionOrNull() as NetworkException).httpResponseCode)
        assertEquals("agent-1001", login("Field#2024").getOrThrow()!!.user!!.id)
        unreadMessages()
        // The last recorded request is the unread-messages call made after login.
        val next = server.requests.last()
        assertTrue(next.header("Cookie")!!.contains("SESSION="))
        // The XSRF-TOKEN cookie's value must equal the X-XSRF-TOKEN header, so the client copies
        // the token it holds into the header.
        assertTrue(next.header("Cookie")!!.contains("XSRF-TOKEN=" + next.header("X-XSRF-TOKEN")!!))
    }

    @Test
    fun anExpiredXsrfTokenSignsInAgainAndRetries() {
        // The last credentials are stored so the service has something to sign in with silently.
        signIn(server).apply { lastUserName = "ana.reyes"; lastPassword = "Field#2024" }
        // Invalidates the token the client holds, so its next call is refused.
        server.rotateXsrfTokens()
        unreadMessages()
        val unread = "GET /api/message/agent-1001/conversations/unread"
        // The exact last four requests: the refused call, a new login, a fresh XSRF token, then
        // the same call retried.
        assertEquals(listOf(unread, "POST /api/auth", "GET /api/auth/xsrf-token", unread), server.requests.takeLast(4).map { "$it" })
    }

    @Test
    fun theLicenceServerRefusesAnUnregisteredDevice() {
        freshProcess()
        // Idled before authUrl is overwritten below, so the start-up assignment cannot replace the
        // licence server's URL afterwards.
        shadowOf(Looper.getMainLooper()).idle() // the app's start sets authUrl from the remote-config defaults
        val licence = LicenseServer().also { it.start(0) }
        try {
            val session = Injection.provideSessionValuesDataSource().apply { authUrl = licence.baseUrl; deviceId = "device-01" }
            val result = run(Injection.provideRegistrationCheckUseCase(), UseCaseRequest(RegistrationCheckRequest("device-01", "ana.reyes", "client", "secret")))
            assertEquals(LicenseServer.LICENCE_REFUSED, (result.exceptionOrNull() as NetworkException).errorCode)
            // A refused licence also clears the stored device id.
            assertTrue(session.deviceId.isNullOrEmpty())
        } finally {
            licence.stop()
        }
    }
}
