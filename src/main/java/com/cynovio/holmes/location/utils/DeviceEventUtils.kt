/*
 * Adds a Logger extension property that supplies a fixed tag for device event logs.
 */
package com.cynovio.holmes.location.utils

import com.cynovio.holmes.commons.logs.Logger

internal val Logger.TAG_DEVICE_EVENT: String
    get() = "DeviceEvent"
