/*
 * Decides whether user access should be restricted and reports that decision through the callback
 * inherited from UseCaseNoPayload. executeUseCase combines the device GPS state, a settings flag
 * and the location permission into one boolean. Any exception is passed to onFailure and does not
 * propagate.
 */
package com.cynovio.holmes.location.domain.usecase

import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.location.data.source.LocationDataSource
import com.cynovio.holmes.presentation.DeviceEventDelegate

/**
 * A use case check if the app should restrict user access as a result of the user's turning off
 * power location settings..
 */
class CheckDeviceLocationSettingsUseCase(
    private val settingsDataSource: SettingsDataSource,
    private val locationDataSource: LocationDataSource,
    private val deviceInformationProvider: DeviceEventDelegate
) : UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<CheckDeviceLocationSettingsResponse>>() {

    companion object {
        private val TAG = CheckDeviceLocationSettingsUseCase::class.java.simpleName
    }

    override fun executeUseCase() {
        try {
            // A null GPS state counts as off. For example, GPS null, GPS required and permission
            // granted gives true, while a missing permission gives false.
            val shouldRestrictAccess = deviceInformationProvider.getGps() != true
                    && settingsDataSource.isGpsRequired
                    && locationDataSource.hasLocationPermission()
            val gpsLocationResponse = CheckDeviceLocationSettingsResponse(shouldRestrictAccess)
            // If no callback is set, the result is dropped silently.
            useCaseCallback?.onSuccess(UseCaseResponse(gpsLocationResponse))
        } catch (exception: Exception) {
            useCaseCallback?.onFailure(exception)
        }
    }
}
