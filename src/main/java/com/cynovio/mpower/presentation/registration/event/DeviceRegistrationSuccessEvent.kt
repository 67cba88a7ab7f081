package com.cynovio.mpower.presentation.registration.event

/** Event to indicate that the device has been authorized.  */
interface DeviceRegistrationSuccessEvent
