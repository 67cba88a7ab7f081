/*
 * Builds a multi-line, human-readable report of the app, the signed-in session, the remote config
 * state and the device. getDeviceInformation reads the session and remote config sources passed to
 * the constructor, plus app version data from DeviceManager and the Android Build constants. It
 * returns the report as one string, with blank lines between groups. Optional tenant lines are
 * added only when their values are present.
 */
package com.cynovio.holmes.util

import android.content.Context
import android.os.Build

import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource

import java.util.Calendar
import java.util.Date
import java.util.Locale

class DeviceInformation(
    private val sessionValues: SessionValuesDataSource,
    private val remoteConfigData: RemoteConfigDataSource,
    private val appName: String
) {

    fun getDeviceInformation(context: Context): String {

        val stringBuilder = StringBuilder()
        stringBuilder
            .append("\n" + "App Name: ")
                .append(appName)

                .append("\nApp Version: ").append(
                    DeviceManager.getAppVersion(context))
                .append(" (").append(DeviceManager.getVersionCode(context)).append(")")

            .append("\n\nAgent Name: ")
            .append(sessionValues.lastName).append(", ").append(sessionValues.firstName)

            .append("\nWeb URL: ").append(sessionValues.baseUrl)
            .append("\nWeb Username: ").append(sessionValues.lastUserName)

            .append("\nAuth URL: ").append(sessionValues.authUrl)
            .append("\nAuthPh Mobile Number/Email: ").append(sessionValues.userKey)

        val tenantKey = sessionValues.tenantKey

        // Only the last 12 characters are shown. Example: a 32-character key prints characters 21
        // to 32.
        if (tenantKey.isNotEmpty()) {
            stringBuilder
                .append("\nTenant Key (Last 12 Digits): ")
                .append(tenantKey.substring(tenantKey.length - 12))
        }

        val tenantName = sessionValues.tenantName

        // Skipped when the name is null, empty or only whitespace.
        if (!tenantName.isNullOrBlank()) {
            stringBuilder.append("\nTenant Name: ").append(tenantName)
        }

        // lastFetchTime is treated as epoch millis and printed through the shared
        // MOBILE_DATE_FORMAT in the default zone.
        stringBuilder
            .append("\n\nApp Compat: ")
                .append(sessionValues.appCompatFlags)

            .append("\nRemote Config ID: ")
                .append(remoteConfigData.configId)
            .append("\nRemote Last Fetch Status: ")
                .append(remoteConfigData.lastFetchStatus)
            .append("\nRemote Last Fetch Time: ")
                .append(DateTimeUtil.MOBILE_DATE_FORMAT.format(Date(remoteConfigData.lastFetchTime)))

            .append("\n\nDevice Model: ").append(Build.MODEL)
                .append("\nAndroid Version: ")
                .append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")")

            .append("\n\nCurrent Time: ")
                .append(DateTimeUtil.MOBILE_DATE_TIME_FORMAT.format(
                    Calendar.getInstance(Locale.getDefault()).time))

        return stringBuilder.toString()
    }
}
