/*
 * Signs a stored user back in without showing a login form, online through a login use case or
 * offline through the login service. start builds the credentials from the two session stores,
 * then attemptLogin chooses a path. The online path may first run a version check. The online and
 * offline paths both end in savePreferences and handleSuccessfulAuthLogin.
 * handleSuccessfulAuthLogin sends the navigator to the configuration download screen, or the view
 * shows an error. The presenter keeps two pieces of state, the user and the login model, and every
 * path reads them.
 */
package com.cynovio.mpower.presentation.login

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.domain.usecase.version.VersionCheckException
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.repo.User
import com.cynovio.holmes.presentation.DeviceEventDelegate
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.service.LoginService
import com.cynovio.holmes.service.PermissionService
import com.cynovio.holmes.service.UserService
import com.cynovio.holmes.util.APIExceptionHandlerUtil
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.ToastManager
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.login.event.ForceLoginOfflineEvent
import java.text.MessageFormat

/**
 * The presenter is built with the view and the navigator it reports to. It is also given the
 * session and settings stores, which it reads from and writes the login results into.
 */
class BackgroundLoginPresenter(val sessionValuesDataSource: SessionValuesDataSource,
                               val settingsDataSource: SettingsDataSource,
                               val iReportSessionValuesDataSource: com.cynovio.holmes.data.source.ireport.SessionValuesDataSource,
                               val remoteConfigDataSource: RemoteConfigDataSource,
                               val permissionService: PermissionService,
                               val loginService: LoginService,
                               val userService: UserService,
                               val view: BackgroundLoginContract.View,
                               val navigator: BackgroundLoginContract.Navigator,
                               val convertAgentGeolocationToDeviceEventUseCase: UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<Void>>)
    : BackgroundLoginContract.Presenter {
    /**
     * Set by onLoginSuccessEvent from the server response, or by loginOffline from the login
     * service. It stays null when neither has produced a user, and savePreferences copies it into
     * the session either way.
     */
    private var user: User?=null
    /**
     * Only a successful version check sets this to true. After that, attemptLogin skips the check
     * unless the remote config came from defaults.
     */
    var isMobileWebVersionCompatible: Boolean = false
    /**
     * Built only in doAuthenticate. loginOnline and loginOffline return at once while it is null,
     * so start must run before either of them.
     */
    private var loginModel: LoginModel? = null

    override fun start() {
               doAuthenticate()
    }

    override fun stop() {
    }

    /**
     * Offline fallback needs four things. The exception must carry a cause, the install must not
     * be fresh, and the cause must be a timeout, a bad URL or a recognised server error. The
     * fourth option is that the network is unavailable, and that check ignores the cause entirely.
     */
    private fun allowOfflineLogin(e: Throwable): Boolean {
        val cause = e.cause
        return cause != null
                && !sessionValuesDataSource.isFreshInstall
                && (APIExceptionHandlerUtil.isNetworkTimeOut(cause)
                || APIExceptionHandlerUtil.isNotValidURL(cause)
                || APIExceptionHandlerUtil.isNetworkNotAvailable()
                || APIExceptionHandlerUtil.isRecognizedServerError(cause))
    }

    private fun attemptLogin() {
        // The version check runs when the network is up and compatibility is not yet known, or
        // when the remote config came from defaults. On a first start,
        // isMobileWebVersionCompatible is false, so the check always runs.
        if (HttpUtil.isNetworkAvailable() && (!isMobileWebVersionCompatible || remoteConfigDataSource.isFromDefault)) {
            checkApiVersionCompatibility(object : LoadDataCallback<Boolean> {
                override fun onSuccess(t: Boolean?) {
                    loginOnline()
                }

                override fun onFailure(e: Exception) {
                    // The failure branches are tried in order. An incompatible version blocks
                    // login. An error that qualifies for offline fallback logs in from local data.
                    // Other network errors toast their text, and anything else gets the generic
                    // handler.
                    when (e) {
                        is VersionCheckException -> {
                            view.showProgress(false)
                            view.showMobileVersionNotCompatibleMessage()
                        }
                        else -> when {
                            allowOfflineLogin(e) -> {
                                Logger.i(TAG, "Version checking failed. Logging in Offline")
                                loginOffline()
                            }
                            e is NetworkException -> {
                                view.showProgress(false)

                                // With no exception message, the error body becomes the toast
                                // text. For example, a 500-character body is cut to its first 199
                                // characters, and a 150-character body is shown whole.
                                var errMsg = e.message
                                val responseBody = e.errorBody
                                if (errMsg == null && responseBody != null) {
                                    errMsg = if (responseBody.length > 200)
                                        responseBody.substring(0, 199)
                                    else
                                        responseBody
                                }

                                // Nothing is shown when there is no message or body text, or the
                                // text is empty. The progress bar is still hidden.
                                if (errMsg != null && !errMsg.isEmpty()) {
                                    //show toast
                                    ToastManager.showToast(LocationAwareApplication.getContext(), errMsg)
                                }
                            }
                            else -> {
                                val msgForException = showFailure(e)
                                Logger.i(TAG, "Version checking failed: $msgForException")
                            }
                        }
                    }
                }
            })
        } else if (HttpUtil.isNetworkAvailable()) {
            loginOnline()
        } else {
            Logger.i(TAG, "Attempting to Login Offline")
            loginOffline()
        }
    }

    /**
     * The app version is taken from the device and sent to the version check use case. Any success
     * marks the app compatible and passes null to the callback. Failures reach the callback only
     * when one was given.
     */
    private fun checkApiVersionCompatibility(callback: LoadDataCallback<Boolean>? = null) {
        InjectionCore.provideUseCaseHandler()
                .execute(InjectionCore.provideCheckVersionUseCase(),
                        UseCaseRequest(DeviceManager.getAppVersion(LocationAwareApplication.getContext())),
                        object : UseCaseCallback<UseCaseResponse<Boolean>> {
                            override fun onSuccess(response: UseCaseResponse<Boolean>?) {
                                isMobileWebVersionCompatible = true
                                callback?.onSuccess(null)
                            }

                            override fun onFailure(ex: Exception) {
                                if (callback != null)
                                    callback.onFailure(ex)
                            }
                        })
    }

    /**
     * Authenticates the User
     */
    private fun doAuthenticate() {
        // Credentials come from the iReport session store, but the tenant key comes from the main
        // session store.
        val u = iReportSessionValuesDataSource.userName
        val p = iReportSessionValuesDataSource.password
        val t = sessionValuesDataSource.tenantKey
        loginModel = LoginModel(u, p, t)

        // Without a network the progress bar is never shown, and login goes straight to the
        // offline path.
        if (DeviceManager.isNetworkAvailable(LocationAwareApplication.getContext())) {
            view.showProgress(true)
            attemptLogin()
        } else {
            Logger.i(TAG, "Logging in Offline")
            loginOffline()
        }
    }

    fun onLoginSuccessEvent(authenticateModel: AuthenticateModel) {
        user = authenticateModel.user
        // savePreferences runs before the null check. A response without a user therefore clears
        // agentId, tenantId and the name fields in the session, and sets userMapEnabled to false,
        // before the login is rejected.
        savePreferences()

        if (user == null) {
            view.showProgress(false)
            view.handleInvalidLogin()
        } else {
            handleSuccessLoginEvent(authenticateModel)
        }
    }

    private fun handleSuccessLoginEvent(authenticateModel: AuthenticateModel) {
        // Marks the session as logged in before anything else is stored. Later steps only save the
        // user and log it.
        sessionValuesDataSource.isLoggedIn = true

        user?.let { userService.saveUser(it) }
        loginService.saveSuccessfulLoginInfo(iReportSessionValuesDataSource.userName?:"",
                iReportSessionValuesDataSource.password?:"",user?.id?:"")

        val senderId = authenticateModel.senderId
        // A missing sender id leaves the stored one in place rather than clearing it.
        if (senderId != null) {
            settingsDataSource.senderId = senderId
        }

        // MessageFormat fills {0} with the user name and {1} with the login model's mobile number.
        val msg = MessageFormat.format("Login success. User = {0}, Device Unique Identifier = {1}",
                iReportSessionValuesDataSource.userName, loginModel?.mobileNumber)
        Logger.i(TAG, msg)

        handleSuccessfulAuthLogin(true)
    }

    private fun handleSuccessfulAuthLogin(isLoginOnline: Boolean) {
        // The temporary log file is deleted only when a file logger exists. The success message is
        // logged only if the delete worked.
        val fileClient = Logger.getFileLogger()
        if (fileClient != null) {
            val isDeleted = fileClient.getTmpLogFile().delete()
            if (isDeleted) {
                Logger.i(TAG, "Temp LoggerContract File successfully deleted")
            }
        }

        val handler = InjectionCore.provideUseCaseHandler()

        val applicationContext = LocationAwareApplication.getContext()
        val telephonyManager = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val wifiManager = applicationContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The delegate is built from the system services here only to read and log the GPS state
        // at login.
        val deviceEventDelegate = DeviceEventDelegate(applicationContext,
                telephonyManager, connectivityManager, activityManager, wifiManager, sessionValuesDataSource)
        val isGpsEnabled = deviceEventDelegate.getGps()
        Logger.i(TAG, "GPS Status on Login: $isGpsEnabled")

        // The conversion use case runs only while the session says it has not been done yet. It
        // also needs the DeviceInformation bit in appCompatFlags. For example, if that bit is set,
        // the AND gives a non-zero value and the conversion runs. Success records it as done, so
        // later logins skip it, while a failure leaves it unset so the next login tries again.
        if (!sessionValuesDataSource.isAgentGeolocationChecked
                && (sessionValuesDataSource.appCompatFlags and AppCompatFlags.DeviceInformation.flag) != 0) {
            handler.execute(InjectionCore.provideConvertAgentGeolocationToDeviceEventUseCase(), object : UseCaseCallback<UseCaseResponse<Void>> {
                override fun onSuccess(response: UseCaseResponse<Void>?) {
                    sessionValuesDataSource.isAgentGeolocationChecked = true
                }

                override fun onFailure(ex: Exception) {
                    sessionValuesDataSource.isAgentGeolocationChecked = false
                    Logger.e(TAG, "Error encountered while converting AgentGeolocation to DeviceEvent.", ex)
                }
            })
        }

        // After an online login the user and login info are saved, and the flow moves straight on
        // to downloading configuration.
        if (isLoginOnline) {
            user?.let { userService.saveUser(it) }
            loginService.saveSuccessfulLoginInfo(
                        iReportSessionValuesDataSource.userName?:"",
                        iReportSessionValuesDataSource.password?:"",
                        user?.id?:"")
            navigator.showDownloadConfigurationScreen()
        } else {
            // For an offline login, a Login device event is recorded instead. The configuration
            // download then starts only if the navigator reports at least one service group for
            // the user.
            handler.execute(InjectionCore.provideDeviceEventMonitoringUseCase(),
                    UseCaseRequest(UserLocationModel(EventStatus.Login)))

            if (navigator.getServiceGroupList().isEmpty()) {
                view.showProgress(false)
                view.showConfigDownloadError("No Service for user is defined")
            } else {
                navigator.showDownloadConfigurationScreen()
            }
        }
    }

    /**
     * Despite the name, this is true only when the last successful URL is non-empty and matches
     * baseUrl exactly. The match is case-sensitive, because ignoreCase is passed as false.
     */
    private val isAPIurlChange: Boolean
        get() {
            val urlSuccess = sessionValuesDataSource.urlSuccess
            return urlSuccess != null &&
                    !urlSuccess.isEmpty() &&
                    sessionValuesDataSource.urlSuccess.equals(sessionValuesDataSource.baseUrl, false)
        }

    private fun loginOffline() {
        if (loginModel == null) {
            return
        }

        // The offline user is looked up before the branch, but the first branch never uses it.
        user = loginService.loginOffline(loginModel!!)

        // There are three outcomes. If the install is not fresh and the URLs do not match, the
        // cannot-connect message is shown with baseUrl. Otherwise a null user means the
        // credentials were rejected. Otherwise the session is filled in and marked logged in.
        if (!sessionValuesDataSource.isFreshInstall && !isAPIurlChange) {
            //show progress bar as false
            view.showProgress(false)

            //show toast
            val msg = MessageFormat.format(LocationAwareApplication.getContext()?.getString(R.string.toast_can_not_connect_url),
                    sessionValuesDataSource.baseUrl)
            view.showErrorMessage(msg)

        } else if (user == null) {
            //show progress bar as false
            view.showProgress(false)

            //show toast
            view.showErrorMessage(LocationAwareApplication.getContext().getString(R.string.toast_invalid_username_password))
            Logger.i(TAG, "Logging in offline fail")
        } else {
            savePreferences()

            // Set after savePreferences so the session fields are already written when it is
            // marked logged in.
            sessionValuesDataSource.isLoggedIn = true

            handleSuccessfulAuthLogin(false)
            Logger.i(TAG, "Logging in offline Success")
        }
    }

    private fun loginOnline() {
        if (loginModel == null) {
            return
        }

        val handler = InjectionCore.provideUseCaseHandler()
        val loginUseCase = InjectionCore.provideLoginUseCase()
        // The user name is attached to the logger's device info before the request, so later log
        // lines carry it.
        loginModel?.userName?.let{ Logger.setDeviceInfo("current_user", it)  }

        handler.execute(loginUseCase, UseCaseRequest(loginModel!!),
                object : UseCaseCallback<UseCaseResponse<AuthenticateModel>> {

                    override fun onSuccess(authenticateModelUseCaseResponse: UseCaseResponse<AuthenticateModel>?) {
                        // A success with no response value does nothing. The progress bar stays
                        // on, and no navigation happens.
                        val responseValue = authenticateModelUseCaseResponse?.responseValue
                        if (responseValue != null) {
                            onLoginSuccessEvent(responseValue)
                        }
                    }

                    override fun onFailure(e: Exception) {
                        var message: String?
                        if (e is NetworkException) {
                            // Codes up to 302 fall through to the offline and fresh-install checks
                            // below. Higher codes show the server's message or a trimmed body and
                            // end the handler there.
                            if (e.httpResponseCode <= 302) {
                                // handled by the checks below
                            } else {
                                view.showProgress(false)
                                message = e.message
                                if (message == null && e.errorBody != null) {
                                    val responseBody = e.errorBody
                                    // This trims the body the same way as the version check
                                    // failure: text longer than 200 characters is cut to its first
                                    // 199.
                                    message = if (responseBody != null && responseBody.length > 200)
                                        responseBody.substring(0, 199)
                                    else
                                        e.errorBody
                                }

                                if (message != null && !message.isEmpty()) {
                                    view.showErrorMessage(message)
                                }
                                Logger.i(TAG, "Login failed: $message")
                                return
                            }
                        }

                        // Offline fallback is not done here directly. A ForceLoginOfflineEvent
                        // carrying the cause's message is posted on the shared event bus instead.
                        if (allowOfflineLogin(e)) {
                            val eventBus = EventBusFactory.getInstance().getEventBus()
                            val forceLoginOfflineEvent = ForceLoginOfflineEvent()
                            val cause = e.cause
                            forceLoginOfflineEvent.cause = cause?.message
                            eventBus.post(forceLoginOfflineEvent)
                        } else if (sessionValuesDataSource.isFreshInstall && !APIExceptionHandlerUtil.isNotValidURL(e)) {
                            //show progress bar as false
                            view.showProgress(false)

                            //show toast
                            val msg = MessageFormat.format(LocationAwareApplication.getContext().getString(R.string.toast_can_not_connect_url),
                                    sessionValuesDataSource.baseUrl)
                            // A blank or missing exception message is replaced by the
                            // cannot-connect text, which is formatted with baseUrl.
                            message = if (e.message == null || e.message!!.isBlank())
                                msg
                            else
                                e.message ?: ""

                            view.showErrorMessage(message)
                            Logger.i(TAG, "Login failed: $message")

                        } else {
                            val msgForException = showFailure(e)
                            Logger.i(TAG, "Login Failed: $msgForException")
                        }
                    }
                })
    }

    /** Hides the progress bar and shows the exception's message, if it has one; returns that message. */
    private fun showFailure(e: Exception): String? {
        view.showProgress(false)
        val msgForException = APIExceptionHandlerUtil
                .getMessageForException(e, LocationAwareApplication.getContext(), sessionValuesDataSource.baseUrl?: "'NULL'")
        if (msgForException != null) {
            view.showErrorMessage(msgForException)
        }
        return msgForException
    }

    private fun savePreferences() {
        /* reset lastConfigModifiedDate when user name has been changed */
        if (sessionValuesDataSource.lastUserName != loginModel?.userName) {
            settingsDataSource.lastConfigModifiedDate = null
            settingsDataSource.lastConfigModifiedDateUi = null
        }

        sessionValuesDataSource.agentId = user?.id
        sessionValuesDataSource.tenantId = user?.tenantId
        sessionValuesDataSource.lastUserName = user?.userName
        sessionValuesDataSource.firstName = user?.firstName
        sessionValuesDataSource.lastName = user?.lastName
        // The password comes from the iReport store, not from the user object, so it is stored
        // even when user is null.
        sessionValuesDataSource.lastPassword = iReportSessionValuesDataSource.password
        sessionValuesDataSource.userMapEnabled = user?.isMapEnabled ?: false

        // Messaging and web view permissions are recomputed only for a known user. With a null
        // user, the old flags stay as they were.
        if (user!= null){
            sessionValuesDataSource.isMessagingEnabled =
                    permissionService.hasPermissionForMessaging(user!!)

            sessionValuesDataSource.isWebViewEnabled = permissionService.hasPermissionForWebView(user!!)
        }
    }

    companion object {
        /**
         * The class's simple name is used as the tag for every log line here.
         */
        private val TAG = BackgroundLoginPresenter::class.java.simpleName
    }
}
