/*
 * Wraps a single enabled flag for the network date-time setting.
 */
package com.cynovio.holmes.datetime.service

class NetworkDateTimeSettingChanged(val enabled:Boolean)
