/*
 * Drives the configuration download screen from download through device checks to the task list. A
 * download runs only for an online login; otherwise the presenter goes straight to the success
 * path. That path checks for a rooted device and the location and time settings in a coroutine. It
 * then either shows the error view with the collected reasons, or loads the task screens, starts
 * the background services and opens the task list. Two flags are shared between callbacks:
 * isDownloading stops start() from launching a second download, and isShowingError lets
 * locationToggled log the user out only while the error view is up.
 */
package com.cynovio.holmes.presentation.config

import com.cynovio.holmes.commons.async.BatchTaskFailedException
import com.cynovio.holmes.commons.extensions.exception.getStackTraceString
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.datetime.domain.usecase.CheckDeviceTimeSettingsUseCase
import com.cynovio.holmes.datetime.domain.usecase.CheckDeviceTimeSettingsUseCaseResponse
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.domain.usecase.fcm.RegisterFcmToWebUseCase
import com.cynovio.holmes.domain.usecase.security.CheckRootedDeviceUseCase
import com.cynovio.holmes.domain.usecase.security.RootedDeviceException
import com.cynovio.holmes.domain.usecase.taskscreen.GetAllTaskScreenUseCase
import com.cynovio.holmes.location.domain.usecase.CheckDeviceLocationSettingsResponse
import com.cynovio.holmes.location.domain.usecase.CheckDeviceLocationSettingsUseCase
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.model.GoogleRegistration
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.util.InjectionCore
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Acts as its own callback for the config download use case, so onSuccess and onFailure below
 * receive that result.
 */
class ConfigDownloadPresenter(
    val view: ConfigDownloadContract.View,
    val navigator: ConfigDownloadContract.Navigator,
    private val sessionValuesDataSource: SessionValuesDataSource,
    private val settingsDataSource: SettingsDataSource,
    val useCaseHandler: UseCaseHandler,
    private val configDownloadUseCase: UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>>,
    private val registerFcmToWebUseCase: RegisterFcmToWebUseCase,
    private val getAllTaskScreenUseCase: GetAllTaskScreenUseCase,
    private val checkRootedDeviceUseCase: CheckRootedDeviceUseCase,
    private val checkDeviceLocationSettingsUseCase: CheckDeviceLocationSettingsUseCase,
    private val checkDeviceTimeSettingsUseCase: CheckDeviceTimeSettingsUseCase
) : ConfigDownloadContract.Presenter,
    UseCaseCallback<UseCaseResponse<Void>> {

  companion object {
    val TAG = ConfigDownloadPresenter::class.java.name
  }

  /**
   * Set after a download request is handed to the handler and cleared when either callback runs;
   * start() reads it.
   */
  private var isDownloading = false
  /**
   * Set only by showErrorScreen and never cleared in this class.
   */
  private var isShowingError = false

  init {
    // Registers this presenter on the view so the view can call back into it.
    view.presenter = this
  }

  override fun start() {
    if (!isDownloading) downloadConfig()
  }

  override fun stop() {
  }

  override fun downloadConfig() {
    view.showProgress(true)
    // An offline login has nothing to download, so it takes the success path with a null response,
    // which is never read.
    if (sessionValuesDataSource.isLoggedInOnline) {
      useCaseHandler.execute(configDownloadUseCase, this)
      isDownloading = true
    } else onSuccess(null)
  }

  override fun onSuccess(response: UseCaseResponse<Void>?) {
    isDownloading = false
    // If the session is no longer logged in, no checks run and nothing further is shown.
    if (!sessionValuesDataSource.isLoggedIn) return
    if (sessionValuesDataSource.isConfigUpdated) view.showDownloadSuccessMessage()
    // Verify the device is not rooted and its settings allow access before starting up
    MainScope().launch {
      try {
        useCaseHandler.executeSuspending(checkRootedDeviceUseCase)
        val locationSettingsResponse =
            useCaseHandler.executeSuspending(checkDeviceLocationSettingsUseCase)?.responseValue
        val timeSettingsResponse =
            useCaseHandler.executeSuspending(checkDeviceTimeSettingsUseCase)?.responseValue
        // Both reasons can be collected. For example, manual time with location on gives
        // [ManualDateTime], and both restricted gives [ManualDateTime, LocationDisabled]. A null
        // response counts as no restriction.
        val errorReason = ArrayList<DeviceSettingError>()
        if (timeSettingsResponse?.shouldRestrictAccess == true)
          errorReason.add(DeviceSettingError.ManualDateTime)
        if (locationSettingsResponse?.shouldRestrictAccess == true)
          errorReason.add(DeviceSettingError.LocationDisabled)

        if (!errorReason.isEmpty()) {
          view.setErrorMessage(errorReason)
          showErrorScreen()
        } else
          startupTask()

      } catch (ex: Throwable) {
        // A rooted device gets its own message. Any other failure is only logged, and the error
        // view is shown without setting a message.
        if (ex is RootedDeviceException) view.setErrorMessage(listOf(DeviceSettingError.RootedDevice))
        else Logger.w(TAG, "Error retrieving device settings \n " + ex.getStackTraceString())
        showErrorScreen()
      }
    }
  }

  override fun onFailure(error: Exception) {
    isDownloading = false
    // A BatchTaskFailedException with any code other than REQUIRED_TASK_FAILED is treated like a
    // successful download and continues to the device checks.
    when (error) {
      is BatchTaskFailedException -> {
        // Only a failed required task blocks the user
        if (BatchTaskFailedException.REQUIRED_TASK_FAILED == error.errorCode) {
          view.showDownloadFailedMessage()
          showErrorScreen()
        } else onSuccess(null)
      }
      else -> {
        view.showDownloadFailedMessage()
        showErrorScreen()
      }
    }
  }

  override fun locationToggled(isEnabled: Boolean) {
    // Turning location off, or any toggle while no error is shown, does nothing.
    if (isShowingError && isEnabled) navigator.logout()
  }

  /**
   * Reached only when every device check passes. It loads all task screens before starting
   * anything.
   */
  private fun startupTask() {
    useCaseHandler.execute(getAllTaskScreenUseCase,
                           object : UseCaseCallback<UseCaseResponse<List<TaskScreen>>> {

                             override fun onSuccess(response: UseCaseResponse<List<TaskScreen>>?) {
                               navigator.startHeartbeatService()
                               navigator.startMessagePollService()
                               navigator.startApplicationTerminateService()
                               navigator.restartLocationService()
                               navigator.startArchivedTaskPurgeService()
                               navigator.startTaskDisplayTextUpdateService()
                               // Records a Login device event once the task screens have loaded.
                               useCaseHandler.execute(InjectionCore.provideDeviceEventMonitoringUseCase(),
                                                      UseCaseRequest(
                                                          UserLocationModel(EventStatus.Login)))
                               // FCM registration with the web side happens only when both the
                               // registration id and the agent id are known.
                               if (sessionValuesDataSource.fcmRegistrationId != null && sessionValuesDataSource.agentId != null) {
                                 val googleRegistration =
                                   GoogleRegistration(sessionValuesDataSource.fcmRegistrationId!!,
                                                      sessionValuesDataSource.agentId!!)
                                 useCaseHandler.execute(registerFcmToWebUseCase,
                                                        UseCaseRequest(googleRegistration))
                               }
                               // The task list opens last, after every service has been started.
                               navigator.showTaskListScreen()
                             }

                             override fun onFailure(error: Exception) {
                               navigator.showNoAccessScreen()

                               // When task screens fail to load but a last-modified config date is
                               // stored, that date and its UI copy are cleared and the mismatch is
                               // logged.
                               if (settingsDataSource.lastConfigModifiedDate != null) {
                                 settingsDataSource.lastConfigModifiedDate = null
                                 settingsDataSource.lastConfigModifiedDateUi = null
                                 Logger.e(TAG,
                                          "Task screen is empty but last modified date is empty")
                               }
                             }
                           })
  }

  /**
   * Hides the progress indicator, shows the error view and sets the flag that locationToggled
   * checks.
   */
  private fun showErrorScreen() {
    isShowingError = true
    view.showProgress(false)
    view.showErrorView(true)
  }
}
