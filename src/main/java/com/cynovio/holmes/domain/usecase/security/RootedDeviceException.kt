/*
 * Failure passed by the rooted-device check, with a fixed message.
 */
package com.cynovio.holmes.domain.usecase.security

class RootedDeviceException() : Exception("Device is rooted.") {
}
