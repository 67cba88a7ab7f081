/*
 * One element of the list read back after posting device events.
 */
package com.cynovio.holmes.data.source.remote.model

class DeviceEventResponseViewModel {
    var success: Boolean? = null
    var requestId: String? = null
}
