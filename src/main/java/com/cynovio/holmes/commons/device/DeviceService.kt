/*
 * Declares the SMS contract that AndroidDeviceService implements.
 */
package com.cynovio.holmes.commons.device

import android.content.Context

interface DeviceService {
    fun sendSMS(context:Context, message: String, recipient: String)
}
