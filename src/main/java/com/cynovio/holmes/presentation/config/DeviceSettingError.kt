/*
 * Closed set of reasons device access is blocked, plus a lazily built list with location-off and
 * manual-time errors.
 */
package com.cynovio.holmes.presentation.config

sealed class DeviceSettingError {
  object RootedDevice : DeviceSettingError()
  object LocationDisabled : DeviceSettingError()
  object ManualDateTime : DeviceSettingError()

  companion object {
    val manualDateTimeAndLocationDisabled: List<DeviceSettingError> by lazy {
      listOf(LocationDisabled, ManualDateTime)
    }
  }
}
