package com.cynovio.mpower.presentation.registration.event

/**
 * Event to indicate that the device is not authorized.
 */
class DeviceRegistrationFailedEvent(val statusCode: Int, val errorCode: String, val msg: String?)
