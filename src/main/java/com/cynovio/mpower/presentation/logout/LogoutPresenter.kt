/*
 * Runs the logout sequence in a coroutine on the main dispatcher. It shows progress and broadcasts
 * the stop of background services. For UNAUTHORIZED and NO_ACCESS it clears the stored password,
 * then runs use cases through the handler. A user-initiated logout first records a Logout device
 * event and syncs device events, and only then runs the logout use case; every other trigger runs
 * logout directly. Success and failure navigate the same way, and stop() cancels the scope.
 */
package com.cynovio.mpower.presentation.logout

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.domain.usecase.deviceevent.DeviceEventSyncUseCase
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.presentation.WorkFlow

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LogoutPresenter internal constructor(
    private val view: LogoutContract.View,
    private val navigator: LogoutContract.Navigator,
    internal val useCaseHandler: UseCaseHandler,
    private val deviceEventsMonitoringUseCase: UseCase<UseCaseRequest<UserLocationModel>, UseCaseResponse<Void>>,
    internal val logoutUseCase: UseCase<UseCaseRequest<LogoutEvent.Trigger>, UseCaseResponse<Void>>,
    private var logoutTrigger: LogoutEvent.Trigger,
    private val sessionValuesDataSource: SessionValuesDataSource,
    private val deviceEventSyncUseCase: DeviceEventSyncUseCase
) : LogoutContract.Presenter, UseCaseCallback<UseCaseResponse<Void>>, CoroutineScope {

    private val TAG = LogoutPresenter::class.java.simpleName
    /**
     * The Job belongs to this scope, and stop() cancels it without creating a new one. A launch
     * after stop therefore starts already cancelled and does not run its block.
     */
    override val coroutineContext: CoroutineContext =
        Dispatchers.Main + Job()

    init {

        // Registers with the view so the fragment can call start() and stop().
        view.presenter = this
    }

    private fun triggerLogoutEvent() {
        if (LogoutEvent.Trigger.USER_INITIATED == logoutTrigger) {
            // The try/finally makes the sync use case run even if executing the monitoring use
            // case throws. The monitoring use case is executed with no callback, so nothing waits
            // for its result.
            try {
               useCaseHandler.execute(
                   deviceEventsMonitoringUseCase,
                   UseCaseRequest(UserLocationModel(EventStatus.Logout)))
            } finally {
                // The sync callback, not this presenter, continues into the logout use case.
                useCaseHandler.execute(deviceEventSyncUseCase, DeviceEventUpdateLocationCallback())
            }

        } else {

            useCaseHandler.execute(
                uc = logoutUseCase,
                request = UseCaseRequest(logoutTrigger),
                callback = this
            )
        }
    }

    /**
     * Both outcomes run the logout use case with the presenter as callback, so a failed sync does
     * not block logout.
     */
    inner class DeviceEventUpdateLocationCallback : UseCaseCallback<UseCaseResponse<Void>> {
        override fun onSuccess(response: UseCaseResponse<Void>?) {
            useCaseHandler.execute(
                logoutUseCase,
                UseCaseRequest(logoutTrigger),
                this@LogoutPresenter
            )
        }

        override fun onFailure(error: Exception) {
            useCaseHandler.execute(
                logoutUseCase,
                UseCaseRequest(logoutTrigger),
                this@LogoutPresenter
            )
        }

    }

    /**
     * A failed logout navigates exactly like a successful one, so the user always leaves this
     * screen.
     */
    override fun onFailure(error: Exception) {
        // The workflow is compared against the enum's name string. An IREPORT session goes to
        // number registration; any other session goes to login.
        if(sessionValuesDataSource.workflow == WorkFlow.IREPORT.name)
            navigator.showNumberRegistrationScreen()
        else navigator.showLoginScreen(
         LogoutEvent.Trigger.VERSION_INCOMPATIBLE != logoutTrigger)
    }

    override fun start() {
        launch(coroutineContext) {
            view.showProgress(true)

            navigator.stopBackgroundServices(logoutTrigger)

            // The stored password is cleared only for UNAUTHORIZED and NO_ACCESS; every other
            // trigger keeps it.
            when (logoutTrigger) {
                LogoutEvent.Trigger.UNAUTHORIZED,
                LogoutEvent.Trigger.NO_ACCESS -> {
                    sessionValuesDataSource.lastPassword = null
                }
                else -> {}
            }
            // This runs after stopBackgroundServices, so background services have been told to
            // stop before any logout use case runs.
            triggerLogoutEvent()
        }
    }

    override fun stop() {
        // Cancelling the scope's Job also cancels any child coroutine still running start()'s
        // block.
        cancel() // Cancel coroutines and children
    }

    /**
     * Same routing as onFailure. For example, trigger VERSION_INCOMPATIBLE outside IREPORT calls
     * showLoginScreen(false), which opens login with the compatibility message.
     */
    override fun onSuccess(response: UseCaseResponse<Void>?) {
        if(sessionValuesDataSource.workflow == WorkFlow.IREPORT.name)
            navigator.showNumberRegistrationScreen()
        else navigator.showLoginScreen(
            LogoutEvent.Trigger.VERSION_INCOMPATIBLE != logoutTrigger)
    }
}
