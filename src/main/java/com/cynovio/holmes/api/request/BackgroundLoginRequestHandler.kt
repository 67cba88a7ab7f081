/*
 * Sends a request and, when the server answers 401, logs in again in the background with the
 * stored user name, password and tenant key, then repeats the request once. A successful relogin
 * also requests an anti-forgery token and marks the session as logged in online. A 400 on that
 * login broadcasts an intent asking the user to sign in by hand.
 */
package com.cynovio.holmes.api.request

import com.cynovio.holmes.commons.api.request.HttpResponseException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.presentation.LocationAwareApplication

import java.io.IOException

import okhttp3.Request
import okhttp3.Response

class BackgroundLoginRequestHandler : OkHttpRequestHandler() {

    private val sessionPreferences: SessionValuesDataSource = SessionLocalDataSource.getInstance(null)

    @Throws(IOException::class, HttpResponseException::class)
    private fun backgroundLogin(loginModel: LoginModel): Boolean {
        val loginResponse = doLogin(loginModel)
        // Codes below 301 count as success, so 200 and 204 pass while 301 and above fail.
        return if (loginResponse.code() < 301) {
            requestForAntiForgeryToken()
            sessionPreferences.isLoggedInOnline = true
            true
        } else {
            // Only 400 triggers the relogin broadcast; other failing codes just return false.
            if (loginResponse.code() == 400) {
                // Ask the user to log in again manually
                LocationAwareApplication.getContext().sendBroadcast(BaseActivity.createReloginBroadcastIntent())
            }
            false
        }
    }

    @Throws(IOException::class, HttpResponseException::class)
    override fun execute(request: Request, requestJson: String): Response? {
        var response: Response? = null
        // When the session is not logged in, nothing is sent and null is returned.
        if (sessionPreferences.isLoggedIn) {
            response = doRequest(request)
            try {
                checkResponseStatus(response, requestJson)
            } catch (httpResponseException: HttpResponseException) {
                // Any status other than 401 reaches the caller unchanged.
                if (401 != httpResponseException.statusCode) {
                    throw httpResponseException
                }
                Logger.i(TAG, "User unathorized. Trying to relogin...")
                val loginModel = LoginModel(sessionPreferences.lastUserName, sessionPreferences.lastPassword, sessionPreferences.tenantKey)
                val loginSuccess = backgroundLogin(loginModel)
                if (!loginSuccess) {
                    Logger.e(TAG, "Relogin failed.")
                    // Rethrowing the original exception keeps the 401 status visible to the caller
                    // after a failed relogin.
                    throw httpResponseException
                }
                Logger.i(TAG, "Relogin successful. Re-trying request...")
                // The retried response is returned without going through checkResponseStatus
                // again.
                response = doRequest(request)
            }
        }
        return response
    }

    companion object {

        private val TAG = BackgroundLoginRequestHandler::class.java.simpleName
    }
}
