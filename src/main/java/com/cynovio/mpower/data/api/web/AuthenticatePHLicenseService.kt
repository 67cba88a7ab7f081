package com.cynovio.mpower.data.api.web

import com.cynovio.holmes.api.OkHttClientFactory
import com.cynovio.holmes.api.OkHttpNetworkRequestLogger
import com.cynovio.holmes.api.request.PersistentCookieJar
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.data.source.remote.RequestManager
import com.cynovio.holmes.commons.data.source.remote.RetrofitCallback
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.service.intent.InternetSpeedAnalyzerService
import com.cynovio.mpower.data.api.model.OTPRequest
import com.cynovio.mpower.data.api.model.OTPRequestResponse
import com.cynovio.mpower.data.api.model.OTPValidationRequest
import com.cynovio.mpower.data.api.model.OTPValidationResponse
import com.cynovio.mpower.data.api.model.RegistrationCheckRequest
import com.cynovio.mpower.data.api.model.RegistrationCheckResponse
import com.cynovio.mpower.data.api.model.ireport.AuthTenantModel

import java.util.concurrent.Executor

import com.google.gson.Gson

import okhttp3.Interceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Uses retrofit to send registration and OTP requests to the auth server.
 */

class AuthenticatePHLicenseService private constructor(
        private val executor: Executor, private val requestManager: RequestManager<Call<*>>,
        internal val remoteConfigDataSource: RemoteConfigDataSource,
        internal val sessionValuesDataSource: SessionValuesDataSource
) : LicenseService {

    /**
     * Lazy singleton without locking; later calls ignore their arguments and return the first
     * instance.
     */
    companion object {
        internal val TAG = AuthenticatePHLicenseService::class.java.simpleName
        private var INSTANCE: LicenseService? = null

        fun getInstance(
                executor: Executor,
                requestManager: RequestManager<Call<*>>,
                remoteConfigDataSource: RemoteConfigDataSource,
                sessionValuesDataSource: SessionValuesDataSource
        ): LicenseService {
            if (INSTANCE == null) {
                INSTANCE = AuthenticatePHLicenseService(executor, requestManager,
                        remoteConfigDataSource, sessionValuesDataSource)
            }
            return INSTANCE!!
        }

    }

    private val networkLogger = OkHttpNetworkRequestLogger()

    private fun addToInFlightCalls(call: Call<*>?) {
        if (call != null) {
            requestManager.addInFlightRequest(call)
        }
    }


    /**
     * Get the LicenseApi service
     * @param executor - the async executor
     * @param callback - notified when no auth URL is set
     * @param <T> - the retrofit data model class
     * @return - the LicenseApi service, or null when the auth URL is blank
     */
    private fun <T> createLicenseApiService(executor: Executor, callback: LoadDataCallback<T>? = null): LicenseApi? {
        val authUrl = sessionValuesDataSource.authUrl
        // A null authUrl passes this check, so only an empty or whitespace URL fails early.
        if (authUrl?.isBlank() == true) {
            callback?.onFailure(Exception("No auth URL."))
            return null
        }
        // Every request from this service is logged by the shared network logger.
        val interceptors = listOf<Interceptor>(networkLogger)


        val retrofit = Retrofit.Builder()
                .baseUrl(sessionValuesDataSource.authUrl + LicenseApi.API_PREFIX)
                .addConverterFactory(GsonConverterFactory.create(Gson()))
                .callbackExecutor(executor)
                .client(OkHttClientFactory.getInstance(remoteConfigDataSource).getOkHttpClient(OkHttClientFactory.RequestType.UNAUTHORIZED_REQUEST, interceptors = interceptors))
                .build()
        // A new Retrofit instance is built per call so it picks up the current authUrl after a
        // failover.
        return retrofit.create(LicenseApi::class.java)
    }


    /**
     * Queue the call and handle any errors. On failure the next configured auth URL is tried.
     * @param call - the retrofit call
     * @param callback - the caller's callback method
     * @param callAgain - repeats the request with the next auth URL
     * @param <T> - the retrofit data model class
     */
    private fun <T> queueCall(call: Call<T>?, callback: LoadDataCallback<T>, callAgain: () -> Unit) {
        if (call != null) {
            call.enqueue(object : RetrofitCallback<T>(requestManager, callback) {
                override fun onFailure(call: Call<T>, t: Throwable) {

                    // Failover walks the configured URLs in order: find the current one, then move
                    // to the next.
                    val authUrls = remoteConfigDataSource.authUrls

                    var currentIndex = -1
                    for ((index, value) in authUrls.withIndex()) {
                        if (value.url == sessionValuesDataSource.authUrl) {
                            currentIndex = index
                            break
                        }
                    }
                    // If the current URL is not in the list, currentIndex stays -1 and the first
                    // URL is tried. E.g. with 3 URLs and the current at index 2, there is none
                    // left, so the failure is reported.
                    val url: String? = if (authUrls.lastIndex >= currentIndex + 1) authUrls[currentIndex + 1].url else null
                    if (url == null || url.isEmpty()) {
                        super.onFailure(call, t)
                        // Reached only when every URL is exhausted; the failure goes to the caller
                        // and a speed check is started.
                        InternetSpeedAnalyzerService.startServiceFrom(LocationAwareApplication.context)
                    } else {
                        // The next URL is saved to the session before retrying, since
                        // createLicenseApiService reads it from there.
                        sessionValuesDataSource.authUrl = url
                        callAgain()
                    }
                }
            })
        }
        // Runs after enqueue so the request manager tracks the call; a null call is skipped.
        addToInFlightCalls(call)
    }

    /**
     * Checks the registration of the given device and user.
     * @param request - the device id and user key
     * @param callback - the requesting class's callback so UI can be updated on success
     */
    override fun authenticate(request: RegistrationCheckRequest, callback: LoadDataCallback<RegistrationCheckResponse>) {
        val call = createLicenseApiService(executor, callback)?.authenticate(request)
        // On network failure the same request is sent again against the next auth URL.
        queueCall(call, callback) {
            authenticate(request, callback)
        }
    }

    override fun requestOTP(request: OTPRequest, callback: LoadDataCallback<OTPRequestResponse>) {
        // Cookies are cleared first so an old session does not carry into a new OTP flow.
        PersistentCookieJar.getInstance().clearCookies()
        val call = createLicenseApiService(executor, callback)?.requestOTP(request)
        queueCall(call, callback) {
            requestOTP(request, callback)
        }

    }

    override fun validateIReportOTP(request: OTPValidationRequest, callback: LoadDataCallback<AuthTenantModel>) {
        // Unlike the other calls, this one does not fail over to another auth URL.
        val call = createLicenseApiService(executor, callback)?.validateIReportOTP(request)
        if (call != null) {
            call.enqueue(RetrofitCallback(requestManager, callback))
        }
        addToInFlightCalls(call)
    }

    override fun validateOTP(request: OTPValidationRequest, callback: LoadDataCallback<OTPValidationResponse>) {
        val call = createLicenseApiService(executor, callback)?.validateOTP(request)
        queueCall(call, callback) {
            validateOTP(request, callback)
        }
    }
}
