/*
 * Sends requests only for a logged-in session and turns authorization failures into a logout
 * event. Before sending, a session that logged in offline while the network is now available first
 * logs in again in the background, after a possible version check. If that fails, or no one is
 * logged in, a locally built 400 response is returned without contacting the server. After
 * sending, a 401 or 403 on a logged-in session posts an unauthorized logout event and the response
 * is still returned, while other status errors are logged and rethrown.
 */
package com.cynovio.holmes.api.request

import android.content.Context

import com.cynovio.holmes.commons.api.request.HttpResponseException
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.util.NetworkUtil

import java.io.IOException

import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class ManualLoginRequestHandler : OkHttpRequestHandler() {

    private val context: Context? = LocationAwareApplication.getContext()
    private val sessionPreferences: SessionValuesDataSource = SessionLocalDataSource.getInstance(null)

    private fun broadcastManualLogin(trigger: LogoutEvent.Trigger) {
        // Posts to the shared event bus, so LogoutEvent listeners decide how the user is sent back
        // to log in.
        EventBusFactory.getInstance().eventBus.post(LogoutEvent(trigger))
    }

    @Throws(IOException::class, HttpResponseException::class)
    private fun checkIfRequestShallProceed(): Boolean =
        if (!sessionPreferences.isLoggedInOnline && HttpUtil.isNetworkAvailable()) {
            Logger.i(TAG, "Forced Re-Login. User logged in offline but network connection is available.")
            val loginModel = LoginModel(sessionPreferences.lastUserName, sessionPreferences.lastPassword, sessionPreferences.tenantKey)
            handleBackgroundLogin(loginModel)
        } else {
            true
        }

    private fun createBadRequestResponse(request: Request): Response? {
        return try {
            // Builds the response through a reflectively created builder with an empty JSON body
            // and code 400; a reflection failure is logged and gives null.
            val builder = Response.Builder::class.java.newInstance()
                    .body(ResponseBody.create(NetworkUtil.MEDIA_TYPE_JSON, ""))
            builder.request(request).code(400)
                    .protocol(Protocol.HTTP_1_1)
                    .message("Bad Request")
            builder.build()
        } catch (is_e: InstantiationException) {
            Logger.e(TAG, is_e.messageOrClassname(), is_e)
            null
        } catch (ia_e: IllegalAccessException) {
            Logger.e(TAG, ia_e.messageOrClassname(), ia_e)
            null
        }

    }

    @Throws(IOException::class, HttpResponseException::class)
    private fun handleBackgroundLogin(loginModel: LoginModel): Boolean {
        // The version check runs only while isWebVersionChecked is false and a context exists; an
        // incompatible version ends the attempt before any login call.
        if (!sessionPreferences.isWebVersionChecked && context != null && !isVersionCompatible(context)) {
            broadcastManualLogin(LogoutEvent.Trigger.VERSION_INCOMPATIBLE)
            return false
        }
        val loginResponse = doLogin(loginModel)
        // The anti-forgery token is requested after every login call, whatever its status code.
        requestForAntiForgeryToken()
        // Any code above 200 counts as failure, so 201 or 204 also post an UNAUTHORIZED logout
        // event.
        return if (loginResponse.code() > 200) {
            Logger.i(TAG, "Unable to background login, Status Code :${loginResponse.code()}")
            broadcastManualLogin(LogoutEvent.Trigger.UNAUTHORIZED)
            false
        } else {
            sessionPreferences.isLoggedInOnline = true
            Logger.i(TAG, "Background login Successful")
            true
        }
    }

    @Throws(IOException::class)
    private fun handleHttpResponseException(httpResponseException: HttpResponseException): Unit = when {
        // For a logged-in session, 401 and 403 post the event and return normally, so execute
        // still hands back the failed response.
        sessionPreferences.isLoggedIn && (401 == httpResponseException.statusCode || 403 == httpResponseException.statusCode) -> broadcastManualLogin(LogoutEvent.Trigger.UNAUTHORIZED)
        else -> {
            Logger.e(TAG, httpResponseException.messageOrClassname())
            throw httpResponseException
        }
    }

    @Throws(IOException::class, HttpResponseException::class)
    override fun execute(request: Request, requestJson: String): Response? = when {
        sessionPreferences.isLoggedIn -> when {
            checkIfRequestShallProceed() -> {
                val response = doRequest(request, true)
                try {
                    checkResponseStatus(response, requestJson)
                } catch (httpResponseException: HttpResponseException) {
                    handleHttpResponseException(httpResponseException)
                }
                response
            }
            else -> {
                Logger.i(TAG, "User not logged in : Bad Request")
                createBadRequestResponse(request)
            }
        }
        else -> {
            Logger.i(TAG, "User not logged in : Bad Request")
            createBadRequestResponse(request)
        }
    }

    companion object {

        private val TAG = ManualLoginRequestHandler::class.java.simpleName
    }
}
