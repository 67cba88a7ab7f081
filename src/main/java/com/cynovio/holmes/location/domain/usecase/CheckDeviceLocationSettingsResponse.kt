package com.cynovio.holmes.location.domain.usecase

/**
 * Container class for transferring a response for [CheckDeviceLocationSettingsUseCase]
 *
 * @param [shouldRestrictAccess] Indicates whether the app should restrict access to the user.
 *
 */
class CheckDeviceLocationSettingsResponse(
    val shouldRestrictAccess: Boolean
)
