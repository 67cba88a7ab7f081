/*
 * Carries the use case's single result, the access-restriction flag.
 */
package com.cynovio.holmes.datetime.domain.usecase

class CheckDeviceTimeSettingsUseCaseResponse(
    val shouldRestrictAccess: Boolean
)
