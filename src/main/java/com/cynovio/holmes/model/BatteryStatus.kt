/*
 * Battery states with numeric codes 0 to 3, each paired with its own name as a string.
 */
package com.cynovio.holmes.model

enum class BatteryStatus constructor(val intValue: Int, val stringValue: String) {
    Unplugged(0, "Unplugged"),
    Charging(1, "Charging"),
    Full(2, "Full"),
    Unknown(3, "Unknown")
}
