/*
 * Connection kinds, with Cellular coded 0 and WIFI coded 1.
 */
package com.cynovio.holmes.model

enum class ConnectionType constructor(val intValue: Int, val stringValue: String) {
    Cellular(0, "Cellular"),
    WIFI(1, "Wifi")
}
