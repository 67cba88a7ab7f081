package com.cynovio.holmes.api

import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.security.AESCryptor
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.remote.model.AuthorizationOutputViewModel
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.util.InjectionCore
import java.io.IOException
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http.RealInterceptorChain

/**
 * Ad hoc interceptor that detects when a request is unauthorized, try re-login to backend using user provided credentials
 * and then re-perform the request.
 */
class UnauthorizedRequestInterceptor(val webService: WebService) : Interceptor {
    private var authOutputModel: AuthorizationOutputViewModel? = null
    private val aesCryptor = AESCryptor()
    private val sessionDataSource: SessionValuesDataSource = InjectionCore.provideSessionValuesDataSource()

    /**
     * Will check if a request was unauthorized, and will perform a re-login action. If the re-login
     * succeeds the request is performed again, otherwise the user gets logged out.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        // The cast gives access to the current request and to the retry call. A chain of any other
        // type throws ClassCastException.
        val chainImpl = chain as RealInterceptorChain

        val request: Request = chainImpl.request()
        val response: Response = chainImpl.proceed(request)
        if (shouldRelogin(request, response)) {
            Logger.i(TAG, "Request to ${request.url()} is unauthorized. App will try to relogin")
            // Try to re-login using user provided credentials
            val loginModel = LoginModel(sessionDataSource.lastUserName, sessionDataSource.lastPassword, sessionDataSource.tenantKey)
            // Encryption is used only when the EncryptAuthentication bit is set in appCompatFlags.
            // Only the user name is encrypted; the stored password is passed as it is.
            loginModel.isEncrypted = (sessionDataSource.appCompatFlags and AppCompatFlags.EncryptAuthentication.flag) != 0
            if (loginModel.isEncrypted) {
                loginModel.userName = aesCryptor.encryptSimple(loginModel.userName)
            }
            val validLogin = webService.login(loginModel)
            if (validLogin) {
                Logger.i(TAG, "Relogin successful. Retrying request to ${request.url()}")
                // Perform the request again if login was successful
                return chainImpl.proceed(request)
            } else {
                Logger.i(TAG, "Background login failed. Username or password is incorrect, user needs to login manually.")
                // A failed background login logs the user out. The 401 response is still returned
                // to the caller.
                EventBusFactory.getInstance().eventBus.post(LogoutEvent(LogoutEvent.Trigger.UNAUTHORIZED))
            }
        } else if (response.code() == 401) {
            Logger.i(TAG, "Unauthorized request performed: ${authOutputModel?.errorDescription} ")
            EventBusFactory.getInstance().eventBus.post(LogoutEvent(LogoutEvent.Trigger.UNAUTHORIZED))
        }
        return response
    }

    /**
     * Will check if a request was unauthorized because of an invalid XSRF token.
     *
     * @param request  the request that has been performed.
     * @param response the response obtained from perform the request.
     * @return true if a re-login should be attempted. false otherwise
     */
    @Throws(IOException::class)
    private fun shouldRelogin(request: Request, response: Response?): Boolean {
        var shouldRelogin = false
        // Requests whose URL contains "auth" are excluded, which keeps a failed login call
        // from starting another relogin.
        if (response?.code() == HTTP_UNAUTHORIZED && !request.url().toString().contains("auth")) {
            val responseString: String? = response?.peekBody(Long.MAX_VALUE)?.string()

            Logger.d(TAG, "Unauthorized response is received, response: $responseString")
            // The parsed result is stored in a field so that intercept can log its error
            // description afterwards.
            authOutputModel = GsonUtil.fromJson(responseString, AuthorizationOutputViewModel::class.java)
            if (authOutputModel != null && !authOutputModel?.errorCode.isNullOrBlank()) {
                // Only the exact code "invalid_xsrf" leads to a relogin. Any other error code, or
                // an empty or unparseable body, leaves this false.
                if (authOutputModel?.errorCode == INVALID_XSRF) {
                    shouldRelogin = true
                }
            }

        }
        return shouldRelogin
    }

    companion object {
        private val TAG = UnauthorizedRequestInterceptor::class.java.simpleName
        private var INVALID_XSRF = "invalid_xsrf"
    }
}
