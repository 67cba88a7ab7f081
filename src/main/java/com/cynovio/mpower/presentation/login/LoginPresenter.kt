/*
 * Drives the login screen. It takes credentials from the view and picks one of three paths:
 * registration verification through an OTP request, an online login guarded by two pre-checks, or
 * an offline login against locally stored credentials. It then hands off to the navigator. Mutable
 * fields carry state across asynchronous callbacks: the entered name and password, the
 * forgot-password mode, the OTP request id, the chosen user key, and two pre-check flags that must
 * both be true before loginOnline runs directly. Successful logins save the user and session
 * preferences, then route to the change-password or config download screen.
 */
package com.cynovio.mpower.presentation.login

import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.logs.FileLogger
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.domain.usecase.auth.LoginUseCase
import com.cynovio.holmes.domain.usecase.deviceevent.ConvertAgentGeolocationToDeviceEventUseCase
import com.cynovio.holmes.domain.usecase.version.CheckVersionUseCase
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
import com.cynovio.mpower.R
import com.cynovio.mpower.data.api.model.OTPRequest
import com.cynovio.mpower.data.api.model.OTPRequestResponse
import com.cynovio.mpower.data.api.model.OTPValidationRequest
import com.cynovio.mpower.data.api.model.RegistrationCheckRequest
import com.cynovio.mpower.data.api.model.RegistrationCheckResponse
import com.cynovio.mpower.data.api.web.AuthErrorMessage
import com.cynovio.mpower.domain.usecase.RegistrationCheckUseCase
import com.cynovio.mpower.domain.usecase.RequestOTPUseCase
import com.cynovio.mpower.domain.usecase.ValidateOTPUseCase
import com.cynovio.mpower.presentation.login.model.LoginError
import com.cynovio.mpower.util.Injection
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.Date

/**
 * Presenter for Login use case.
 */
class LoginPresenter(private val view: LoginContract.View,
                     private val navigator: LoginContract.Navigator,
                     private val permission: LoginContract.Permission,
                     private val messageId: Int = -1,
                     private val sessionPreferences: SessionValuesDataSource = Injection.provideSessionValuesDataSource(),
                     private val settingsPreferences: SettingsDataSource = InjectionCore.provideSettingsDataSource(),
                     private val remoteConfigDataSource: RemoteConfigDataSource = Injection.provideRemoteConfigDataSource(),
                     private val useCaseHandler: UseCaseHandler = Injection.provideUseCaseHandler(),
                     private val checkVersionUseCase: CheckVersionUseCase = InjectionCore.provideCheckVersionUseCase(),
                     private val requestOTPUseCase: RequestOTPUseCase = Injection.provideRequestOTPUseCase(),
                     private val registrationCheckUseCase: RegistrationCheckUseCase = Injection.provideRegistrationCheckUseCase(),
                     private val validateOTPUseCase: ValidateOTPUseCase = Injection.provideValidateOTPUseCase(),
                     private val deviceEventDelegate: DeviceEventDelegate = InjectionCore.provideDeviceEventDelegate()
) : LoginContract.Presenter {

    /**
     * Created on first use; loginOnline is its only caller.
     */
    private val loginUseCase: LoginUseCase by lazy { InjectionCore.provideLoginUseCase() }
    /**
     * Executed only on the offline path of handleSuccessfulAuthLogin, with a location request
     * carrying the Login event status.
     */
    private val deviceEventsMonitoringUseCase: UseCase<UseCaseRequest<UserLocationModel>, UseCaseResponse<Void>> by lazy {
        InjectionCore.provideDeviceEventMonitoringUseCase()
    }
    /**
     * Run at most once per successful login, and only when the device information compat flag is
     * set and the geolocation conversion has not yet succeeded.
     */
    private val convertAgentGeolocationToDeviceEventUseCase: ConvertAgentGeolocationToDeviceEventUseCase by lazy {
        InjectionCore.provideConvertAgentGeolocationToDeviceEventUseCase()
    }
    private val loginService: LoginService by lazy { LoginService() }
    private val permissionService: PermissionService by lazy { PermissionService() }
    private val userService: UserService by lazy { UserService() }
    /**
     * Set to false by login and to true by recoverPassword. When the OTP bypass or OTP validation
     * completes, a true value opens the forgot-password screen instead of continuing the login.
     */
    private var isForgotPassword: Boolean = false
    /**
     * Becomes true after a successful version check, or after any failed check on a non-fresh
     * install. A returning install therefore does not repeat the check on every login attempt.
     */
    private var isMobileWebVersionCompatiblePreCheck: Boolean = false
    /**
     * Set by a successful OTP request in verifyRegisteredCredentials or a successful
     * reverifyRegisteredCredentials; nothing in this class sets it back to false.
     */
    private var isUserRegisteredPreCheck: Boolean = false
    /**
     * Holds the id from the last OTP request. validateOtp sends it back, the prompt shows its
     * first four characters, and stop clears it.
     */
    private var otpRequestId: String? = null
    private var password: String? = null
    private var user: User? = null
    /**
     * userKey and userKeyId are kept mutually exclusive by their writers:
     * verifyRegisteredCredentials sets userKey to the user name and clears the id, while
     * changeUserKey sets the id and clears userKey.
     */
    private var userKey: String? = null
    private var userKeyId: String? = null
    /**
     * Set to false only when the version check fails with a VersionCheckException, and back to
     * true on a successful check.
     */
    private var isMobileWebCompatible : Boolean = true
    private var userName: String? = null

    init {
        // Registers this presenter on the view so view events can call back into it.
        view.presenter = this
    }

    /**
     * Needs a cause to decide; an exception without a cause returns false. Returns true only on a
     * non-fresh install whose cause is a timeout, an invalid URL or a recognized server error, or
     * when the network is unavailable. That last test checks the device state, not the cause.
     */
    private fun allowOfflineLogin(e: Throwable): Boolean {
        val cause = e.cause ?: return false
        return !sessionPreferences.isFreshInstall &&
                (APIExceptionHandlerUtil.isNetworkTimeOut(cause) || APIExceptionHandlerUtil.isNotValidURL(cause) ||
                        APIExceptionHandlerUtil.isNetworkNotAvailable() || APIExceptionHandlerUtil.isRecognizedServerError(cause))
    }

    /**
     * Sends the app version from DeviceManager to the version use case. The callback is optional:
     * start calls this without one, so only the flags change, while loginOnlinePreCheck passes one
     * to continue the login.
     */
    private fun checkApiVersionCompatibility(callback: LoadDataCallback<Void>? = null) {
        view.setStatus(R.string.status_web_mobile_compatibility_check)
        val requestModel = UseCaseRequest<String>(DeviceManager.getAppVersion(LocationAwareApplication.context))
        useCaseHandler.execute(checkVersionUseCase, requestModel, object : UseCaseCallback<UseCaseResponse<Boolean>> {
            override fun onSuccess(value: UseCaseResponse<Boolean>?) {
                isMobileWebVersionCompatiblePreCheck = true
                isMobileWebCompatible =true
                callback?.onSuccess(null)
            }

            override fun onFailure(e: Exception) {
                // A fresh install keeps the pre-check false after a failure, so the next
                // loginOnlinePreCheck runs the version check again.
                if (!sessionPreferences.isFreshInstall) {
                    isMobileWebVersionCompatiblePreCheck = true
                }
                if(e is VersionCheckException){
                    isMobileWebCompatible = false
                }
                callback?.onFailure(e)
            }
        })
    }

    /**
     * Treats a non-blank stored last config modified date as proof of an earlier online login.
     * savePreferences clears that date when a different user name logs in, so the new user cannot
     * take the offline path until the date is set again.
     */
    private fun getHasLoggedInOnline(): Boolean {
        val lastConfigModifiedDate = settingsPreferences.lastConfigModifiedDate
        return lastConfigModifiedDate.isNullOrBlank().not()
    }

    private fun getUserKeyOrId(): String? {
        // The let yields userKeyId itself, so the id wins when present. For example, id "k1" with
        // userKey "bob" gives "k1"; a null id with userKey "bob" gives "bob"; both null give null.
        return userKeyId?.let { userKeyId } ?: userKey
    }

    /**
     * Marks the session logged in and saves the user and login info, with missing values stored as
     * empty strings. If the server demands a password change, only the change-password screen is
     * shown. Otherwise it saves the sender id and continues.
     */
    private fun handleSuccessLogin(authenticateModel: AuthenticateModel, loginModel: LoginModel) {
        sessionPreferences.isLoggedIn = true

        user?.let { user ->
            userService.saveUser(user)
        }
        loginService.saveSuccessfulLoginInfo(loginModel.userName ?: "",
                loginModel.password ?: "", user?.id ?: "")
        when (authenticateModel.isChangePassword) {
            true -> navigator.showChangePasswordScreen(authenticateModel)
            false -> {
                authenticateModel.senderId?.let {
                    settingsPreferences.senderId = it
                }
                Logger.i(LoginPresenter::class.simpleName ?: "",
                        "Login success. User = ${user?.emailAddress}, Device Unique Identifier = ${loginModel.mobileNumber}")
                handleSuccessfulAuthLogin(true, loginModel)
            }
        }
    }

    /**
     * Shared tail of the online and offline success paths. It cleans up the temporary log,
     * optionally sends a device information event, then saves or monitors depending on isOnline
     * and opens the config download screen.
     */
    private fun handleSuccessfulAuthLogin(isOnline: Boolean, loginModel: LoginModel) {
        // Clean-up Temp File Logger
        (Logger.allLoggers.lastOrNull { it is FileLogger } as? FileLogger)?.let {
            // Only the last registered FileLogger is used. Its temporary log file is deleted, and
            // success is logged only when the delete reports true.
            if (it.getTmpLogFile().delete()) {
                val className = LoginPresenter::class.simpleName ?: ""
                Logger.i(className, "Temp LoggerContract File successfully deleted")
            }
        }

        val gps = deviceEventDelegate.getGps()
        val className = LoginPresenter::class.simpleName ?: ""
        Logger.i(className, "GPS Status on Login: $gps")
        // send a single device information event using data collected
        if (!sessionPreferences.isAgentGeolocationChecked && sessionPreferences.appCompatFlags and AppCompatFlags.DeviceInformation.flag != 0) {
            useCaseHandler.execute(convertAgentGeolocationToDeviceEventUseCase, object : UseCaseCallback<UseCaseResponse<Void>> {
                override fun onFailure(e: Exception) {
                    sessionPreferences.isAgentGeolocationChecked = false
                    Logger.e(
                            this::class.simpleName ?: "",
                            "Error encountered while converting AgentGeolocation to DeviceEvent.",
                            e
                    )
                }

                override fun onSuccess(value: UseCaseResponse<Void>?) {
                    sessionPreferences.isAgentGeolocationChecked = true
                }
            })
        }

        // On the online path a null user returns before navigation, so no config download screen
        // appears. The offline path skips the save and instead starts device event monitoring with
        // a Login status.
        if (isOnline) {
            user?.let { user ->
                userService.saveUser(user)
                loginService.saveSuccessfulLoginInfo(loginModel.userName ?: "",
                        loginModel.password ?: "", user.id ?: "")
            } ?: return
        } else {
            useCaseHandler.execute(deviceEventsMonitoringUseCase, UseCaseRequest(UserLocationModel(eventStatus = EventStatus.Login)))
        }
        navigator.showConfigDownloadScreen()
    }

    private fun isAPIUrlChange(): Boolean {
        // Returns true only when a non-blank last successful URL equals the current base URL. For
        // example, urlSuccess "a" with baseUrl "a" gives true, while "a" with "b" or a blank
        // urlSuccess gives false.
        return sessionPreferences.urlSuccess.isNullOrBlank().not() && sessionPreferences.urlSuccess == sessionPreferences.baseUrl
    }

    /**
     * Both the version check and the registration check must have been marked done.
     */
    private fun isPreCheckCompleted(): Boolean = isMobileWebVersionCompatiblePreCheck && isUserRegisteredPreCheck

    private fun isRegistered(): Boolean {
        // A device counts as registered once a non-blank device id is stored in the session
        // preferences.
        return sessionPreferences.deviceId.isNullOrBlank().not()
    }

    private fun loginOffline() {
        Logger.i(this@LoginPresenter::class.simpleName ?: "", "Attempting to login offline...")
        // On a non-fresh install, the offline attempt stops here unless the base URL matches the
        // last successful one. Fresh installs and matching URLs go on to check the locally stored
        // credentials.
        if (!sessionPreferences.isFreshInstall && !isAPIUrlChange()) {
            view.showRequestProgress(false)
            view.showCannotConnectToUrlError(sessionPreferences.baseUrl)
        } else {
            val loginModel = LoginModel(userName, password)
            // Assigns the field, not a local, because savePreferences and the later success steps
            // read the user from this field.
            user = loginService.loginOffline(loginModel)
            if (user == null) {
                view.showRequestProgress(false)
                view.showLoginError(R.string.toast_invalid_username_password)
                Logger.i(LoginPresenter::class.simpleName ?: "",
                        "Logging in offline failed, user with username : '$userName' was not found.")
            } else {
                // Preferences are saved before the session is marked logged in and before
                // navigation, so the next screens find the new session values.
                savePreferences(loginModel)
                sessionPreferences.isLoggedIn = true
                handleSuccessfulAuthLogin(false, loginModel)
                Logger.i(LoginPresenter::class.simpleName ?: "", "Logging in offline Success")
            }
        }
    }

    private fun loginOnline() {
        val className = LoginPresenter::class.simpleName ?: ""
        Logger.i(className, "Attempting to login online...")
        // Attaches the user, tenant URL and compat flags to the logger's device info before the
        // request, so any later log entries carry them.
        Logger.setDeviceInfo("current_user", userName)
        Logger.setDeviceInfo("tenant_url", sessionPreferences.baseUrl)
        Logger.setDeviceInfo("app_compat", "${sessionPreferences.appCompatFlags}")
        view.setStatus(R.string.login_progress_signing_in)
        view.showRequestProgress(true)
        // The tenant key is sent along with the credentials; the offline LoginModel is built
        // without it.
        val loginModel = LoginModel(userName, password, sessionPreferences.tenantKey)
        val requestModel = UseCaseRequest(loginModel)
        useCaseHandler.execute(loginUseCase, requestModel, object :
                UseCaseCallback<UseCaseResponse<AuthenticateModel>> {
            override fun onSuccess(value: UseCaseResponse<AuthenticateModel>?) {
                val authenticateModel = value?.responseValue
                user = authenticateModel?.user
                // Runs even when the response has no user. In that case it still stores the last
                // user name and password, and resets the config date if the name changed.
                savePreferences(loginModel)
                if (user == null) {
                    view.showRequestProgress(false)
                    view.showLoginError(R.string.toast_invalid_username_password)
                } else {
                    authenticateModel?.let { handleSuccessLogin(authenticateModel, loginModel) }
                }
            }

            override fun onFailure(e: Exception) {
                // Status codes above 302 are treated as server rejections. For example, a 401 with
                // a body is parsed as LoginError and its message is shown. A 302 or lower, or any
                // other exception type, falls through to the when below.
                if (e is NetworkException && e.httpResponseCode > 302) {
                    view.showRequestProgress(false)
                    var errorMessage = e.message
                    val errorBody = e.errorBody
                    if (errorBody != null) {
                        errorMessage = readErrorResponse<LoginError>(errorBody, e.contentType)
                    }
                    // Progress is already hidden; only a non-blank message is shown, so a
                    // rejection with an empty message ends silently apart from the log.
                    if (errorMessage.isNullOrBlank().not()) {
                        view.showLoginError(errorMessage!!)
                    }
                    Logger.i(this::class.simpleName ?: "", "Login failed for user: ${loginModel.userName} , $errorMessage")
                } else {
                    // Order matters. The offline fallback is tried first. A fresh install whose
                    // error is not an invalid URL then shows the raw message, or a cannot-connect
                    // error when the message is blank. Every other case gets a mapped message.
                    when {
                        allowOfflineLogin(e) -> loginOffline()
                        // Fresh installs never reach the offline branch, because allowOfflineLogin
                        // returns false for them.
                        sessionPreferences.isFreshInstall && !APIExceptionHandlerUtil.isNotValidURL(e) -> {
                            view.showRequestProgress(false)
                            val errorMessage = e.message
                            if (errorMessage.isNullOrBlank()) {
                                view.showCannotConnectToUrlError(sessionPreferences.baseUrl)
                            } else {
                                view.showLoginError(e.message!!)
                                Logger.i(this::class.simpleName ?: "",
                                        "Login failed for user: ${loginModel.userName}  , ${e.message}")
                            }

                        }
                        else -> {
                            view.showRequestProgress(false)
                            val message = APIExceptionHandlerUtil.getMessageForException(e,
                                    LocationAwareApplication.context, sessionPreferences.baseUrl)
                            message?.let { view.showLoginError(it) }
                            Logger.i(this::class.simpleName ?: "",
                                    "Login Failed for user: ${loginModel.userName} , $message")
                        }
                    }
                }
            }
        })
    }

    /**
     * Runs inside a MainScope coroutine so the registration check can be awaited with
     * executeSuspending. The version check then runs through a callback, and loginOnline follows
     * once both checks allow it.
     */
    private fun loginOnlinePreCheck() {
        Logger.i(this::class.simpleName ?: "", "Pre-checking login requirements")
        view.showRequestProgress(true)
        MainScope().launch {
            // The registration check is skipped when it has already passed or when no last user
            // name is stored.
            if (!isUserRegisteredPreCheck &&
                    !sessionPreferences.lastUserName.isNullOrBlank()) {
                val request = RegistrationCheckRequest(deviceId = sessionPreferences.deviceId,
                        userName = userName,
                        clientId = remoteConfigDataSource.authClientId,
                        clientSecret = remoteConfigDataSource.authClientSecret)

                val response = useCaseHandler.executeSuspending(registrationCheckUseCase,
                        UseCaseRequest(request))

                // A null response or a missing tenant URL hands control to the OTP verification
                // flow and ends the coroutine; that flow calls loginOnlinePreCheck or loginOnline
                // itself. A present tenant URL continues below but leaves isUserRegisteredPreCheck
                // unchanged.
                if (response?.responseValue?.tenantUrl == null) {
                    verifyRegisteredCredentials()
                    return@launch
                }
            }

            // The version check runs only when it has not been marked done; its success callback
            // goes straight to loginOnline.
            if (!isMobileWebVersionCompatiblePreCheck) {
                checkApiVersionCompatibility(object : LoadDataCallback<Void> {
                    override fun onSuccess(v: Void?) {
                        Logger.d(this::class.simpleName ?: "", "Web and Mobile version compatible")
                        loginOnline()
                    }

                    override fun onFailure(e: Exception) {
                        when (e) {
                            is VersionCheckException -> {
                                view.showRequestProgress(false)
                                view.showSnackBarMessage(R.string.msg_all_version_compatibility)
                                Logger.i(this::class.simpleName ?: "", "Web and Mobile version incompatible")
                            }
                            is NetworkException -> {
                                view.showRequestProgress(false)
                                // Falls back from the exception message to the error body, cut
                                // when long. For example, a 250-character body becomes its first
                                // 199 characters, while a 150-character body is shown whole.
                                val message = e.message ?: if (e.errorBody != null) {
                                    if ((e.errorBody?.length ?: 0) > 200) e.errorBody?.substring(0, 199) else e.errorBody
                                } else null
                                if (message.isNullOrBlank().not()) {
                                    view.showLoginError(message!!)
                                }
                            }
                            else -> {
                                view.showRequestProgress(false)
                                APIExceptionHandlerUtil.getMessageForException(e,
                                        LocationAwareApplication.context, sessionPreferences.baseUrl)?.let { view.showLoginError(it) }
                            }
                        }
                        // Logged for every failure type, after any message has been shown.
                        Logger.e(this::class.simpleName ?: "", "Error encountered while checking version compatibility.$e")
                    }
                })
            } else {
                loginOnline()
            }
        }
    }

    /**
     * Re-requests an OTP for whichever key getUserKeyOrId yields. changeUserKey and resendOtp
     * share this method.
     */
    private fun requestNewOtpUsingKeyOrId() {
        val requestModel = OTPRequest(getUserKeyOrId(), remoteConfigDataSource.authClientId, remoteConfigDataSource.authClientSecret)
        useCaseHandler.execute(requestOTPUseCase, UseCaseRequest(requestModel),
                object : UseCaseCallback<UseCaseResponse<OTPRequestResponse>> {
                    override fun onSuccess(response: UseCaseResponse<OTPRequestResponse>?) {
                        val requestResult = response!!.responseValue

                        view.showRequestProgress(false)

                        otpRequestId = requestResult.requestId
                        Logger.i(this::class.simpleName ?: "", "OTP requested using '${getUserKeyOrId()}'")
                        // The prompt receives the OTP length, the first four characters of the
                        // request id as a reference, the target key, and only those alternate keys
                        // that have both an id and a masked value.
                        view.promptOtp(
                                requestResult.otpLength,
                                otpRequestId!!.substring(0, 4),
                                requestResult.targetUserKey!!,
                                requestResult.alternateUserKeys?.filter { it.id != null && it.maskedValue != null }
                                        ?.map {
                                            UserKey(it.id!!, it.maskedValue!!)
                                        }?.toList())
                    }

                    override fun onFailure(e: Exception) {
                        view.showRequestProgress(false)
                        // Only network failures with a body are parsed, as AuthErrorMessage. A
                        // missing detail returns without showing anything, and other failures are
                        // only logged. Progress is hidden first in every case.
                        if (e is NetworkException && e.errorBody != null) {
                            val message = e.errorBody.readErrorResponse<AuthErrorMessage?>()
                            when (val messageDetail = message?.messageDetail) {
                                null -> return
                                else -> {
                                    view.showOtpError(messageDetail)
                                    Logger.w(messageDetail::class.simpleName ?: "",
                                            "Unable to using '${getUserKeyOrId()}', reason: $messageDetail")
                                    return
                                }
                            }
                        } else {
                            Logger.e(this::class.simpleName ?: "", "Unable to request new OTP using '${getUserKeyOrId()}', reason: '$e'")
                            return
                        }
                    }
                })
    }

    /**
     * Called from start for a registered device that has a stored last user name. Success marks
     * the registration pre-check done, so a later login can skip straight to the version check or
     * to loginOnline.
     */
    private fun reverifyRegisteredCredentials(userName: String) {
        val requestModel = RegistrationCheckRequest(deviceId = sessionPreferences.deviceId,
                userName = userName,
                clientId = remoteConfigDataSource.authClientId,
                clientSecret = remoteConfigDataSource.authClientSecret)

        useCaseHandler.execute(registrationCheckUseCase, UseCaseRequest(requestModel),
                object : UseCaseCallback<UseCaseResponse<RegistrationCheckResponse>> {

                    override fun onSuccess(response: UseCaseResponse<RegistrationCheckResponse>?) {
                        Logger.d(this::class.simpleName ?: "", "Verification of  success")
                        isUserRegisteredPreCheck = true
                    }

                    override fun onFailure(e: Exception) {
                        view.showRequestProgress(false)
                        // Failures are matched in order: a network exception with a message, any
                        // other HTTP error with a message, a timeout, no network, and finally an
                        // unknown error. The first match wins.
                        if (e is NetworkException && !e.message.isNullOrBlank()) {
                            Logger.w(this::class.simpleName ?: "", "Authentication failed: ${e.message}", e)
                            view.showLoginError(e.message!!)
                        } else if (e.message.isNullOrBlank().not() && APIExceptionHandlerUtil.isHttpError(e)) {

                            var errorMessage = e.message!!
                            // Strips surrounding quotes from a quoted error. For example,
                            // "\"Device blocked\"" becomes Device blocked, because the text runs
                            // from just after the first quote to the last quote.
                            if (errorMessage.startsWith("\"")) {
                                errorMessage = errorMessage.substring(errorMessage.indexOf("\"") + 1, errorMessage.lastIndexOf("\""))
                            }
                            view.showLoginError(errorMessage)
                        } else if (APIExceptionHandlerUtil.isNetworkTimeOut(e)) {
                            Logger.i(this::class.simpleName ?: "", "Network Timeout")
                            view.showLoginError(R.string.toast_authenticate_network_timeout)
                        } else if (APIExceptionHandlerUtil.isNetworkNotAvailable()) {
                            view.showLoginError(R.string.toast_data_conn_unavailable)
                        } else {
                            Logger.i(this::class.simpleName ?: "", "Unknown Error: $e")
                            view.showLoginError(R.string.unknown_error)
                        }
                    }
                })
    }

    /**
     * When the user name differs from the stored one, the config modified dates are cleared, which
     * makes getHasLoggedInOnline false for the new user. Profile fields and permissions are copied
     * only when a user is present. The last user name and password are always stored.
     */
    private fun savePreferences(loginModel: LoginModel) {
        if (sessionPreferences.lastUserName != userName) {
            // Reset last modified if user changed
            settingsPreferences.setLastConfigModifiedDate(null as Date?)
            settingsPreferences.lastConfigModifiedDateUi = null
        }

        user?.let { user ->
            sessionPreferences.agentId = user.id
            sessionPreferences.tenantId = user.tenantId
            sessionPreferences.firstName = user.firstName
            sessionPreferences.lastName = user.lastName
            sessionPreferences.userMapEnabled = user.isMapEnabled
            sessionPreferences.isMessagingEnabled = permissionService.hasPermissionForMessaging(user)
            sessionPreferences.isWebViewEnabled = permissionService.hasPermissionForWebView(user)
        }
        // Stores the unencrypted form of the user name, which is the value later compared with
        // userName and auto-filled by start.
        sessionPreferences.lastUserName = loginModel.unEncryptedUserName
        sessionPreferences.lastPassword = loginModel.password
    }


    /**
     * Resets the key selection to the user name and requests an OTP for it. A tenant key in the
     * response means OTP is bypassed; otherwise the OTP prompt is shown and validateOtp continues
     * the flow.
     */
    private fun verifyRegisteredCredentials() {

        Logger.i(this::class.simpleName ?: "", "Verifying user registration…")


        view.showRequestProgress(true)
        view.setStatus(R.string.status_validate_user_registration)
        userKeyId = null
        userKey = userName
        val id = userKey

        useCaseHandler.execute(requestOTPUseCase, UseCaseRequest(
                OTPRequest(id,
                        remoteConfigDataSource.authClientId, remoteConfigDataSource.authClientSecret)),
                object : UseCaseCallback<UseCaseResponse<OTPRequestResponse>> {
                    override fun onSuccess(value: UseCaseResponse<OTPRequestResponse>?) {
                        val otpRequestResponse = value!!.responseValue

                        // The registration pre-check is marked done on any successful OTP request,
                        // whether or not OTP is then bypassed.
                        isUserRegisteredPreCheck = true
                        // Handle when OTP is bypassed
                        if (otpRequestResponse.tenantKey != null) {
                            Logger.i(this::class.simpleName ?: "", "OTP is bypassed for '$userName'. Proceeding with login...")

                            // only proceed if case for forgot password
                            if (isForgotPassword) {
                                view.showRequestProgress(false)
                                navigator.showForgotPasswordScreen(userName!!)
                            } else if (!isPreCheckCompleted()) {
                                loginOnlinePreCheck()
                            } else if (isPreCheckCompleted()) {
                                loginOnline()
                            }
                            return
                        }

                        // This point is reached only when OTP is required; the dialog result comes
                        // back through validateOtp, or through changeUserKey or resendOtp.
                        view.showRequestProgress(false)
                        otpRequestId = otpRequestResponse.requestId
                        Logger.i(this::class.simpleName ?: "", "OTP requested for '$userName' using '$userKey'")
                        view.promptOtp(otpRequestResponse.otpLength,
                                otpRequestId!!.substring(0, 4),
                                otpRequestResponse.targetUserKey!!,
                                otpRequestResponse.alternateUserKeys?.filter { it.id != null && it.maskedValue != null }
                                        ?.map { UserKey(it.id!!, it.maskedValue!!) }
                                        ?.toList())
                    }

                    override fun onFailure(e: Exception) {
                        view.showRequestProgress(false)
                        if (e is NetworkException && e.errorBody != null) {
                            // Only a parsed detail is shown; a network failure without a readable
                            // detail, or any other failure, ends with progress hidden and no
                            // message.
                            val message = e.errorBody.readErrorResponse<AuthErrorMessage?>()
                            when (val messageDetail = message?.messageDetail) {
                                null -> return
                                else -> {
                                    view.showLoginError(messageDetail)
                                    Logger.w(messageDetail::class.simpleName ?: "",
                                            "Unable to verify registration for '$userName', reason: $messageDetail")
                                    return
                                }
                            }
                        } else {
                            Logger.e(this::class.simpleName ?: "", "Unable to verify registration for '$userName', reason: '$e'")
                            return
                        }
                    }
                })
    }

    /**
     * Switches to an alternate key chosen in the OTP dialog. userKey is cleared, so getUserKeyOrId
     * returns this id for the new request and for validation.
     */
    override fun changeUserKey(userKeyId: String) {

        view.showRequestProgress(true)
        view.setStatus(R.string.status_requesting_new_otp)

        this.userKeyId = userKeyId
        userKey = null
        Logger.i(LoginPresenter::class.simpleName ?: "", "OTP method changed now using '${getUserKeyOrId()}'")
        requestNewOtpUsingKeyOrId()
    }

    fun cleanUp() {
        // Clears the callback stored on the registration check use case.
        registrationCheckUseCase.useCaseCallback = null
    }

    override fun goToCormantSite() {
        navigator.goToUrl(remoteConfigDataSource.cormantUrl)
    }

    override fun goToLearnMore() {
        navigator.goToUrl(remoteConfigDataSource.learnMoreUrl)
    }

    override fun goToRegistration() {
        navigator.goToUrl(remoteConfigDataSource.trialUrl)
    }


    /**
     * Routes by connectivity and registration. For example, online and unregistered leads to OTP
     * verification, and online and registered goes to loginOnline or to the pre-checks. Offline
     * and registered with an earlier online login goes offline. Any other offline case shows an
     * online-required error.
     */
    override fun login(userName: String, password: String, isInternetAvailable: Boolean) {
        isForgotPassword = false
        this.userName = userName
        this.password = password

        when {
            isInternetAvailable && !isRegistered() -> verifyRegisteredCredentials()
            isInternetAvailable && isRegistered() && isPreCheckCompleted() -> loginOnline()
            isInternetAvailable && isRegistered() && !isPreCheckCompleted() -> loginOnlinePreCheck()
            !isInternetAvailable && isRegistered() && getHasLoggedInOnline() -> loginOffline()
            else -> if (!isInternetAvailable) {
                view.showLoginError(R.string.toast_online_required)
            }

        }
        // Runs after every branch, including the error branch.
        navigator.runStartUpIntentService()
    }

    /**
     * A registered, online device opens the forgot-password screen directly. An unregistered one
     * goes through OTP verification first, and isForgotPassword makes that flow end at the same
     * screen.
     */
    override fun recoverPassword(userName: String, isInternetAvailable: Boolean) {
        Logger.i(this::class.simpleName ?: "", "User '$userName' attempting to recover password.")
        isForgotPassword = true
        this.userName = userName
        when {
            isInternetAvailable && !isRegistered() -> verifyRegisteredCredentials()
            isInternetAvailable && isRegistered() -> navigator.showForgotPasswordScreen(userName)
            !isInternetAvailable -> view.showLoginError(R.string.toast_online_required)
        }
    }

    /**
     * Requests another OTP for the currently selected key without changing it.
     */
    override fun resendOtp() {
        view.showRequestProgress(true)
        view.setStatus(R.string.status_requesting_new_otp)

        Logger.i(LoginPresenter::class.simpleName ?: "", "OTP resend requested using '${getUserKeyOrId()}'")
        requestNewOtpUsingKeyOrId()
    }

    override fun showPrivacyPolicy() {
        navigator.showPrivacyPolicy()
    }

    override fun showTermsAndCondition() {
        navigator.showTermsAndCondition()
    }

    /**
     * With the default messageId of -1, no snackbar is shown. The version check runs without a
     * callback only when a base URL is set. Registration is re-verified when a device id and last
     * user name exist. A privacy-link flag that is null or false hides the links.
     */
    override fun start() {
        if (messageId > 0) view.showSnackBarMessage(messageId)
        permission.checkLocationPermission()
        permission.checkWifiPermission()

        if (sessionPreferences.baseUrl.isNotBlank()) {
            checkApiVersionCompatibility()
        }

        if (isRegistered() && !sessionPreferences.lastUserName.isNullOrBlank()) {
            reverifyRegisteredCredentials(sessionPreferences.lastUserName!!)
        }

        if (remoteConfigDataSource.showPrivacyPolicyLink != true) {
            view.hidePrivacyLinks()
        }

        // The unencrypted password is offered only when an encrypted last password is stored;
        // otherwise only the user name is filled in.
        val lastPassword = if (sessionPreferences.lastPassword.isNullOrBlank().not()) {
            sessionPreferences.lastUnencryptedPassword
        } else null
        sessionPreferences.lastUserName?.let {
            view.autoPopulateLastUserNameOrPassword(it, lastPassword)
        }

        sessionPreferences.resetDismissedInternetConnectionMessage()

    }

    /**
     * Clears only the OTP state. The entered credentials, the forgot-password mode and both
     * pre-check flags survive, so a later login can skip checks already passed.
     */
    override fun stop() {
        otpRequestId = null
        userKey = null
        userKeyId = null
    }

    override fun validateOtp(otp: String) {
        // Sends the OTP with the stored request id and the current key or id; the user name is set
        // on the request after it is built.
        val request = OTPValidationRequest(otp = otp,
                otpRequestId = otpRequestId,
                userKey = getUserKeyOrId(),
                clientId = remoteConfigDataSource.authClientId,
                clientSecret = remoteConfigDataSource.authClientSecret)
        request.userName = userName
        useCaseHandler.execute(validateOTPUseCase, UseCaseRequest(request),
                {
                    view.hideOtpDialog()
                    // Routes the same way as the OTP bypass in verifyRegisteredCredentials: the
                    // forgot-password screen, then the remaining pre-checks, then a direct online
                    // login.
                    when {
                        isForgotPassword -> {
                            navigator.showForgotPasswordScreen(request.userName!!)
                        }
                        !isPreCheckCompleted() -> {
                            loginOnlinePreCheck()
                        }
                        isPreCheckCompleted() -> {
                            loginOnline()
                        }
                    }
                },
                {
                    // Mirrors the OTP request failure handling: a parsed detail is shown in the
                    // OTP dialog, and return@execute leaves the lambda quietly when there is none.
                    if (it is NetworkException && it.errorBody != null) {
                        val message = it.errorBody.readErrorResponse<AuthErrorMessage?>()
                        when (val messageDetail = message?.messageDetail) {
                            null -> return@execute
                            else -> {
                                view.showOtpError(messageDetail)
                                Logger.w(messageDetail::class.simpleName ?: "",
                                        "OTP validation failed '$userName', reason: $messageDetail")
                            }
                        }
                    } else {
                        Logger.e(this::class.simpleName ?: "", "OTP validation failed '$userName', reason: '$it'")
                    }
                })
    }

    /**
     * The id is what changeUserKey receives; the key holds the masked value shown in the OTP
     * prompt.
     */
    data class UserKey(val id: String, val key: String)

    companion object {
        private val TAG: String = LoginPresenter::class.java.simpleName
    }


}
