/*
 * Runs the device time-settings check in a coroutine and asks the service to broadcast a logout
 * when the result calls for restricted access. checkNetworkTimeSettings launches on a new
 * MainScope, awaits the use case through the handler's suspending execution and reads its response
 * value.
 */
package com.cynovio.holmes.datetime.service

import com.cynovio.holmes.commons.extensions.exception.getStackTraceString
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.datetime.domain.usecase.CheckDeviceTimeSettingsUseCase
import com.cynovio.holmes.datetime.domain.usecase.CheckDeviceTimeSettingsUseCaseResponse
import com.cynovio.holmes.util.InjectionCore
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class NetworkTimeSettingChangeController(
    private val useCaseHandler: UseCaseHandler = InjectionCore.provideUseCaseHandler(),
    private val checkNetworkTimeSettingsUseCase: CheckDeviceTimeSettingsUseCase = InjectionCore.provideCheckDeviceTimeSettingsUseCase(),
    private val service: NetworkTimeSettingChangedContract.Service
) : NetworkTimeSettingChangedContract.Controller {

    override fun checkNetworkTimeSettings() {
        MainScope().launch {
            try {
                val response: CheckDeviceTimeSettingsUseCaseResponse? =
                    useCaseHandler.executeSuspending(checkNetworkTimeSettingsUseCase)?.responseValue
                // Comparing with true means a null handler result, a null response or a false flag
                // all skip the logout.
                if (response?.shouldRestrictAccess == true) {
                    service.broadcastLogout()
                }
            } catch (throwable: Throwable) {
                // Failures are only logged as a warning with their stack trace, so no error
                // reaches the caller of checkNetworkTimeSettings.
                Logger.w(
                    TAG,
                    "failed to get network time settings: \n " + throwable.getStackTraceString()
                )
            }
        }
    }

    companion object {
        private val TAG = NetworkTimeSettingChangeController::class.java.simpleName
    }
}
