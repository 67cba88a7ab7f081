/*
 * Reports to the use case callback whether startup may continue on this device: success when the
 * settings allow rooted devices or the device is not rooted, otherwise failure with
 * RootedDeviceException.
 */
package com.cynovio.holmes.domain.usecase.security

import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.presentation.DeviceEventDelegate

class CheckRootedDeviceUseCase
(val settingsDataSource: SettingsDataSource, private val deviceInformationProvider: DeviceEventDelegate) : UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<Void>>() {

    override fun executeUseCase() {
        // The settings flag is checked first, so when it is set the rooted check on the delegate
        // is never called.
        if (settingsDataSource.isRootedDeviceAllowed) {
            useCaseCallback?.onSuccess()
            return
        } else {
            if (deviceInformationProvider.isDeviceRooted()) {
                useCaseCallback?.onFailure(RootedDeviceException())
            }
            else {
                useCaseCallback?.onSuccess()
            }
        }
    }
}
