/*
 * Decides whether access should be restricted because the device clock is not set from the
 * network. executeUseCase reads the device's network-time flag, combines it with the settings
 * requirement, and hands a CheckDeviceTimeSettingsUseCaseResponse to useCaseCallback, while any
 * exception goes to onFailure instead. With no callback set, the result is dropped.
 */
package com.cynovio.holmes.datetime.domain.usecase

import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.presentation.DeviceEventDelegate
import com.cynovio.holmes.util.InjectionCore

class CheckDeviceTimeSettingsUseCase(

    private val settingsDataSource: SettingsDataSource = InjectionCore.provideSettingsDataSource(),

    private val deviceInformationProvider: DeviceEventDelegate = InjectionCore.provideDeviceEventDelegate()
) :
    UseCaseNoPayload<UseCaseRequest<Unit>, UseCaseResponse<CheckDeviceTimeSettingsUseCaseResponse>>() {

    override fun executeUseCase() {
        try {
            val networkTimeSettingEnabled = deviceInformationProvider.isNetworkTimeEnabled()
            // the settings source is only consulted when network time is disabled
            val shouldRestrictAccess: Boolean = !networkTimeSettingEnabled && settingsDataSource.isNetworkTimeRequired
            // For example, network time off and required gives true, while network time on gives
            // false whatever the setting says.
            useCaseCallback?.onSuccess(
                UseCaseResponse(
                    CheckDeviceTimeSettingsUseCaseResponse(shouldRestrictAccess)
                )
            )
        } catch (exception: Exception) {
            useCaseCallback?.onFailure(exception)
        }
    }
}
