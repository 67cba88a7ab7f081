/*
 * Sets up application-wide services: on creation it subscribes to the shared event bus, registers
 * shutdown and location-provider receivers, installs activity lifecycle callbacks, chains crash
 * handlers and loads remote configuration to set up logging and the auth URL. It also enforces an
 * inactivity timeout: SessionTimeoutMonitoringCallback starts a SessionTimer once a logged-in
 * TaskListActivity is created and restarts it on every activity resume, and when the countdown
 * runs out the session is marked expired and LogoutActivity is opened. AppFocusMonitoringCallback
 * keeps lastActivity pointing at the foreground activity, which connectivity snackbars need as
 * their anchor. Sessions in the IREPORT workflow get IReportNavigator and no timeout callback.
 */
package com.cynovio.mpower.presentation

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Bundle
import android.os.CountDownTimer
import android.support.design.widget.Snackbar
import com.cynovio.holmes.broadcast.receiver.LocationProviderChangeReceiver
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.extensions.eventbus.safeUnregister
import com.cynovio.holmes.commons.logs.BugfenderLogger
import com.cynovio.holmes.commons.logs.CrashlyticsLogger
import com.cynovio.holmes.commons.logs.FileLogger
import com.cynovio.holmes.commons.logs.LogLevel
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.ApplicationCrashHandler
import com.cynovio.holmes.commons.util.EmptyActivityLifecycleCallbacks
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskVideoTranscodeDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.data.source.local.TaskVideoTranscodeSessionLocalDataSource
import com.cynovio.holmes.data.source.remote.FirebaseRemoteConfigDataSource
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.presentation.SpeedTestCompleteEvent
import com.cynovio.holmes.presentation.WorkFlow
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.Navigator
import com.cynovio.holmes.util.ToastManager
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.login.LoginActivity
import com.cynovio.mpower.presentation.logout.LogoutActivity
import com.crashlytics.android.Crashlytics
import com.google.firebase.FirebaseApp
import io.fabric.sdk.android.Fabric
import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe

/**
 * Application class that holds session activity lifecycle logic, global purpose objects.
 */
class MPowerApplication : LocationAwareApplication() {

    /**
     * The running inactivity countdown; null when no session is being timed, and replaced on each
     * startSession so that older timers can recognise themselves as stale.
     */
    private var sessionTimer: SessionTimer? = null
    /**
     * The most recently started activity, kept by AppFocusMonitoringCallback and cleared when that
     * same activity stops; snackbars need it as their anchor.
     */
    var lastActivity: Activity? = null
    /**
     * At most one connectivity snackbar is tracked; it is dismissed and cleared whenever another
     * activity starts or the tracked one stops.
     */
    var connectivitySnackbar: Snackbar? = null
    /**
     * Set to true only by SessionTimer.onFinish and set back to false in onCreate and
     * startSession; code outside the module can read it but not change it.
     */
    var isSessionExpired: Boolean = false
        internal set

    private val useCaseHandler: UseCaseHandler by lazy { InjectionCore.provideUseCaseHandler() }

    private val deviceEventsMonitoringUseCase: UseCase<UseCaseRequest<UserLocationModel>,
            UseCaseResponse<Void>> by lazy {
        InjectionCore.provideDeviceEventMonitoringUseCase()
    }

    /**
     * Monitors app focus changes and updates session values in the datasource.
     */
    private var appFocusMonitoringCallback: AppFocusMonitoringCallback = AppFocusMonitoringCallback()

    private val eventBus: EventBus = EventBusFactory.instance.eventBus

    /**
     * Listens to the device shutdown device broadcasts in order to log the
     * power off event.
     */
    private val shutdownReceiver = object : BroadcastReceiver() {

        // Records a PowerOff device event through the monitoring use case when the system
        // broadcasts ACTION_SHUTDOWN.
        override fun onReceive(context: Context?, intent: Intent?) {
            // Handle shutdown event.
            useCaseHandler.execute(deviceEventsMonitoringUseCase, UseCaseRequest<UserLocationModel>(
                    UserLocationModel(EventStatus.PowerOff)))
        }
    }

    /**
     * Read again from the singleton on every access, so a null here makes the session checks below
     * treat the user as not logged in.
     */
    private val sessionValuesDataSource: SessionValuesDataSource?
        get() = SessionLocalDataSource.getInstance()

    /**
     * Each read builds a new instance from the bundled defaults resource, so the load callback and
     * initLogger work on separately constructed objects.
     */
    private val remoteConfigDataSource: RemoteConfigDataSource
        get() = FirebaseRemoteConfigDataSource(R.xml.remote_config_defaults)

    private val settingsPreferences: SettingsDataSource?
        get() = SettingsLocalDataSource.instance

    private val taskVideoTranscodeStatusDataSource: TaskVideoTranscodeDataSource
        get() = TaskVideoTranscodeSessionLocalDataSource.getInstance(this)

    /**
     * Returns null for the IREPORT workflow, which turns off inactivity logout there; for any
     * other workflow each read builds a new callback.
     */
    private val sessionTimeoutMonitoringCallback: SessionTimeoutMonitoringCallback?
        get() = if (sessionValuesDataSource?.workflow != null &&
                sessionValuesDataSource?.workflow == WorkFlow.IREPORT.name)
            null
        else
            SessionTimeoutMonitoringCallback()

    /**
     * Chosen on each read from the stored workflow name, so a change in workflow changes the
     * navigator returned without a restart.
     */
    override val navigator: Navigator
        get() = if (sessionValuesDataSource?.workflow == WorkFlow.IREPORT.name)
            IReportNavigator()
        else
            MPowerNavigator()

    override fun onCreate() {
        super.onCreate()

        // Register this object as an EventBus subscriber; it receives
        // and handles speed test complete and logout events.
        eventBus.register(this)

        // Done early in onCreate so that a shutdown or a location-provider change that happens
        // while startup is still running is still received.
        registerDeviceBroadcastReceivers()

        // A new process always starts unexpired, whatever the previous process left behind.
        isSessionExpired = false

        registerActivityLifecycleCallbacks(appFocusMonitoringCallback)

        // No timeout callback is registered when the workflow is IREPORT, so no SessionTimer is
        // ever started for it.
        sessionTimeoutMonitoringCallback?.let { registerActivityLifecycleCallbacks(it) }

        // Retrieve the old uncaught exception handler
        val systemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Install a temporary uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }

        // Crashlytics sets itself up while the no-op handler installed just above is the default,
        // so whatever handler it leaves in place is read straight after and passed to
        // ApplicationCrashHandler together with the system handler saved earlier.
        Fabric.with(this, Crashlytics())

        // Chain the old handler and the handler installed by the initialization above
        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(ApplicationCrashHandler(systemExceptionHandler,
                defaultUncaughtExceptionHandler, this))

        FirebaseApp.initializeApp(this)
        HttpUtil.initialize(this)

        // Both outcomes set up the same state, so logging and the auth URL are available even when
        // the fetch fails; only the recorded fetch status and the log level of the message differ.
        remoteConfigDataSource.load(object : LoadDataCallback<Void> {

            override fun onSuccess(data: Void?) {
                initLogger(remoteConfigDataSource)
                // Uses the first configured auth URL, so the URL list must not be empty or first()
                // throws.
                sessionValuesDataSource?.authUrl = remoteConfigDataSource.authUrls.first().url
                Logger.setDeviceInfo("remote_config_id",
                        remoteConfigDataSource.configId)
                Logger.setDeviceInfo("auth_url", sessionValuesDataSource?.authUrl)
                Logger.setDeviceInfo("remote_config_fetch_status",
                        "Success")
                Logger.d(this::class.simpleName ?: "",
                        "Successfully loaded remote config ${remoteConfigDataSource.configId}")
            }

            override fun onFailure(e: Exception) {
                initLogger(remoteConfigDataSource)
                sessionValuesDataSource?.authUrl = remoteConfigDataSource.authUrls.first().url
                Logger.setDeviceInfo("remote_config_id",
                        remoteConfigDataSource.configId)
                Logger.setDeviceInfo("auth_url", sessionValuesDataSource?.authUrl)
                Logger.setDeviceInfo("remote_config_fetch_status",
                        "Failed")
                Logger.w(this::class.simpleName ?: "",
                        "Failed to load remote config. Reverting to default.")
            }
        })

        // Clean-up of video transcode statuses
        taskVideoTranscodeStatusDataSource.clearTaskVideoTranscodeStatuses()

        if (settingsPreferences?.lastConfigModifiedDate == null) {
            settingsPreferences?.lastConfigModifiedDate = settingsPreferences?.lastConfigModifiedDate
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        unregisterActivityLifecycleCallbacks(appFocusMonitoringCallback)
        sessionTimeoutMonitoringCallback?.let { unregisterActivityLifecycleCallbacks(it) }
        EventBusFactory.instance.eventBus.safeUnregister(this)
        unregisterReceiver(shutdownReceiver)
    }

    /**
     * Cancels the countdown and drops it, which also stops onInteraction from restarting it,
     * because that method returns early when sessionTimer is null.
     */
    private fun endSession() {
        if (sessionTimer != null) {
            sessionTimer!!.cancel()
        }
        sessionTimer = null
    }

    /**
     * Called to indicate that this user is logged in.
     */
    fun startSession() {
        // The stored timeout is used directly as milliseconds. For example, 300000 gives a
        // 5-minute timer, while a value of 0, a negative value or no settings at all falls back to
        // 900000 ms, which is 15 minutes.
        val timeout = settingsPreferences?.timeout ?: 0

        if (timeout <= 0) {
            // If no timeout is set, default to 15 mins.
            sessionTimer = SessionTimer(900000)
        } else {
            sessionTimer = SessionTimer(timeout.toLong())
        }
        // Any previous timer is not cancelled here; once it is replaced, its onFinish sees that it
        // is no longer sessionTimer and returns without logging out.
        sessionTimer?.start()

        isSessionExpired = false
    }

    /**
     * Receives logout events from the bus and acts only when the session source reports a
     * logged-in user.
     */
    @Subscribe
    fun onLogout(event: LogoutEvent) {
        Logger.i(MPowerApplication::class.simpleName ?: "",
                "Logout triggered: ${event.trigger}")

        // Only proceed while the user is still logged in.
        if (sessionValuesDataSource != null && sessionValuesDataSource!!.isLoggedIn) {
            // Show an error toast when the logout was triggered by a time change or a location toggle.
            when (event.trigger) {
                // TIME_CHANGED and LOCATION_TOGGLED each show their own error toast before the
                // logout; any other trigger logs out without a toast.
                LogoutEvent.Trigger.TIME_CHANGED ->
                    ToastManager.showToast(this,
                            R.string.error_msg_config_download_manual_date_time)
                LogoutEvent.Trigger.LOCATION_TOGGLED ->
                    ToastManager.showToast(context,
                            R.string.error_msg_auto_logout_location_disabled)
                else -> {}
            }

            // The timer is stopped before LogoutActivity opens, so a countdown that is still
            // running cannot start a second, inactivity-triggered logout.
            endSession()
            LogoutActivity.startActivityWthTrigger(this, event.trigger)
        }
    }

    /**
     * Receives speed-test results from the bus and shows, replaces or hides the connectivity
     * snackbar on the foreground activity; the event is ignored when no activity is started.
     */
    @Subscribe
    fun onSpeedTestComplete(event: SpeedTestCompleteEvent) {
        if (lastActivity == null)
            return

        // SLOW_CONNECTION and NO_INTERNET each show an indefinite snackbar, with a dismiss action,
        // on the activity's content view; any other result hides and forgets the current snackbar.
        if (SpeedTestCompleteEvent.SpeedTestResult.SLOW_CONNECTION == event.result) {
            //slow connection
            connectivitySnackbar = Snackbar.make(lastActivity!!.
                    findViewById(android.R.id.content),
                    resources.getString(R.string.msg_all_slow_internet),
                    Snackbar.LENGTH_INDEFINITE)
            val snackbar = connectivitySnackbar!!
            // The action captures this particular snackbar, so pressing it dismisses the one it
            // belongs to even if connectivitySnackbar has been replaced since.
            snackbar.setAction(R.string.action_all_dismiss) { snackbar.dismiss() }
            if (connectivitySnackbar != null)
                connectivitySnackbar!!.show()
        } else if (SpeedTestCompleteEvent.SpeedTestResult.NO_INTERNET == event.result) {
            //no internet connection
            connectivitySnackbar = Snackbar.make(lastActivity!!.
                    findViewById(android.R.id.content),
                    resources.getString(R.string.msg_all_no_internet),
                    Snackbar.LENGTH_INDEFINITE)
            val snackbar = connectivitySnackbar!!
            snackbar.setAction(R.string.action_all_dismiss) { snackbar.dismiss() }
            if (connectivitySnackbar != null)
                connectivitySnackbar!!.show()
        } else {
            // Any result other than the two failures counts as a recovered connection, so the
            // alert is taken down.
            if (connectivitySnackbar != null)
                connectivitySnackbar!!.dismiss()
            connectivitySnackbar = null
        }
    }

    /**
     * Initializes the logger with the received remote configuration data source.
     *
     * @param remoteConfigDataSource Remote configuration data source
     */
    private fun initLogger(remoteConfigDataSource: RemoteConfigDataSource) {
        // Initialize the Logger with the configuration values from remote config
        val logLevel = LogLevel.values()[remoteConfigDataSource.logLevel]
        // The same size limit is passed to both the file logger and the Bugfender logger.
        val logLimit = remoteConfigDataSource.maxLogFileSize

        // The file logger is added only when remote config turns it on, while the Bugfender and
        // Crashlytics loggers are added every time. Because the remote logLevel is used as an
        // index into LogLevel.values(), it must be a valid index.
        if (remoteConfigDataSource.isLogFileEnabled) {
            Logger.addLogger(FileLogger(context, logLevel, logLimit))
        }

        Logger.addLogger(BugfenderLogger(logLevel, this, remoteConfigDataSource.bugfenderKey, true,
                true, false, logLimit))
        Logger.addLogger(CrashlyticsLogger(logLevel), false)
        // Records a fixed build version string as device info next to the remote-config values set
        // by the load callback.
        Logger.setDeviceInfo("build_version", "3.11.23 (30112302)")
    }

    /**
     * Only shutdownReceiver is held in a field, and so only that receiver is unregistered in
     * onTerminate; the location-provider receiver is created inline here.
     */
    private fun registerDeviceBroadcastReceivers() {
        //register shutdown device receiver
        val shutdownFilter = IntentFilter(Intent.ACTION_SHUTDOWN)
        registerReceiver(shutdownReceiver, shutdownFilter)

        //register device location changes
        val locationChangedFilter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        registerReceiver(LocationProviderChangeReceiver(), locationChangedFilter)
    }

    /**
     * A CountDownTimer that ticks once per SECOND and does nothing on each tick; only onFinish
     * matters.
     */
    inner class SessionTimer
    /**
     * Ctor. This is essentially a [CountDownTimer] with a built in seconds parameter.
     *
     * @param millisInFuture The number of milliseconds in the future from the call
     * to [start] until the countdown is done and [onFinish]
     * is called.
     */
        (val millisInFuture: Long) : CountDownTimer(millisInFuture, SECOND) {

        override fun onFinish() {
            // Returns without acting if the session has already expired, or if this timer has been
            // replaced or dropped, for example after a new login or endSession, so that only the
            // current timer can log the user out.
            if (isSessionExpired || this != sessionTimer) {
                return
            }

            Logger.i(SessionTimer::class.simpleName ?: "",
                    "User is inactive for ${millisInFuture}ms. Ending session...")
            isSessionExpired = true
            endSession()
            LogoutActivity.startActivityWthTrigger(this@MPowerApplication,
                    LogoutEvent.Trigger.INACTIVITY)
        }

        // No per-tick work is needed, because expiry is handled only in onFinish.
        override fun onTick(millisUntilFinished: Long) {
            // no-op
        }

    }

    /**
     * Tracks which activity is in front and keeps the focus flag in the session store up to date.
     */
    open inner class AppFocusMonitoringCallback : EmptyActivityLifecycleCallbacks() {

        override fun onActivityStarted(activity: Activity) {
            // Dismiss any connectivity alert shown on the previous activity.
            if (connectivitySnackbar != null)
                connectivitySnackbar!!.dismiss()
            connectivitySnackbar = null
            // When moving from A to B, B is started before A is stopped, so lastActivity becomes B
            // and the later stop of A is ignored by the check in onActivityStopped.
            lastActivity = activity
            // Update session values
            SessionLocalDataSource.getInstance().isAppOnFocus = true
        }

        override fun onActivityStopped(activity: Activity) {
            // Acts only when the stopped activity is still the tracked one, so focus is reported
            // lost only when no newer activity has started.
            if (lastActivity == activity) {
                if (connectivitySnackbar != null)
                    connectivitySnackbar!!.dismiss()
                connectivitySnackbar = null
                lastActivity = null
                // Update session values
                SessionLocalDataSource.getInstance().isAppOnFocus = false
            }
        }
    }

    /**
     * Starts the inactivity timer on the first logged-in task list and restarts it on every
     * activity resume.
     */
    inner class SessionTimeoutMonitoringCallback : EmptyActivityLifecycleCallbacks() {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Opening the login screen drops the current timer, so the next TaskListActivity after
            // login starts a new one; a timer dropped this way becomes stale and its onFinish
            // returns without acting.
            if (activity is LoginActivity)
            // Set session timer to null so we can start it up again on new login
                sessionTimer = null

            // A TaskListActivity recreated while a timer exists, for example after rotation, does
            // not start a second timer, and the resume that follows restarts the existing one.
            if (sessionTimer == null && activity is TaskListActivity) {
                val sessionValuesDataSource = sessionValuesDataSource
                if (sessionValuesDataSource != null && sessionValuesDataSource.isLoggedIn)
                // Start session as soon as the task list activity is created.
                // This will not be triggered on rotation since sessionTimer != null. In that case, the timer will be reset.
                    startSession()
            }
        }

        override fun onActivityResumed(activity: Activity) {
            // Any activity resume counts as user interaction and resets the countdown.
            onInteraction()
        }

        private fun onInteraction() {
            if (sessionTimer == null) {
                return
            }

            // If the timer has already expired, for example while the app was in the background,
            // the user is logged out here; endSession sets sessionTimer to null, so the restart
            // below does nothing.
            if (isSessionExpired) {
                endSession()
                LogoutActivity.startActivityWthTrigger(this@MPowerApplication,
                        LogoutEvent.Trigger.INACTIVITY)
            }

            // Cancelling and then starting restarts the CountDownTimer from its full
            // millisInFuture, so the countdown always measures time since the most recent resume.
            sessionTimer?.cancel()
            sessionTimer?.start()
        }
    }

    /**
     * SECOND sets how often the SessionTimer ticks.
     */
    companion object {
        private val TAG = MPowerApplication::class.java.simpleName
        // One second is 1000 milliseconds.
        internal val SECOND = 1000L
    }

}
