/*
 * Stateless helpers for device and app state: phone number prefixing, a stable device identifier
 * and a password derived from it, version lookup, and connectivity and location checks. Each
 * method queries system services or the package manager again on every call. The only state kept
 * is the generated identifier in shared preferences.
 */
package com.cynovio.holmes.commons.util

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.security.DESCryptor
import java.util.UUID
import java.util.regex.Pattern

@Suppress("unused")
object DeviceManager {

    private val TAG = DeviceManager::class.java.simpleName

    private var PH_CODE_MOBILE = "+63"

    fun formatMobileCountryCodeIfNeeded(mobile: String): String {
        var mob = mobile
        // Only a leading zero is replaced, so "0917" becomes "+63917"; numbers that start with any
        // other character come back unchanged, and so does the empty string.
        if (mob.isNotEmpty() && mob[0] == '0') {
            // The pattern finds the first '0', which the check above guarantees is at index 0.
            val regex = Pattern.compile("0")
            mob = regex.matcher(mob).replaceFirst(PH_CODE_MOBILE)
        }
        return mob
    }

    /**
     * Returns the ANDROID_ID if available, otherwise falls back to a randomly generated UUID.
     *
     * @return string uniquely representing the device, or generated unique id.
     */
    fun getIdentifier(context: Context): String {
        // ANDROID_ID can be null or empty. The UUID fallback is generated once and kept in
        // private preferences, so it stays the same across calls.
        var deviceId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // If ANDROID_ID becomes available later, it takes over and the stored id is no longer
        // returned.
        if (null == deviceId || deviceId.isEmpty()) {
            val prefs = context.getSharedPreferences("device_manager", Context.MODE_PRIVATE)
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so later calls in this process read the same id.
            var storedId = prefs.getString("generated_id", null)
            if (storedId == null) {
                storedId = UUID.randomUUID().toString()
                prefs.edit().putString("generated_id", storedId).apply()
            }
            deviceId = storedId
        }
        return deviceId
    }

    /**
     * JvmOverloads adds a one-argument overload for Java callers that uses the device identifier
     * as the password.
     */
    @JvmOverloads
    fun getEncryptedDbPassword(context: Context, dbPassword: String = getIdentifier(context)): String {
        val NO_PASSWORD = "waX7p9mKcWnd4IWSgn0UOmDAY6gMqRwhyURG"
        return try {
            // Passes the package name and the password to DESCryptor.encrypt; a null result, or
            // any exception thrown during encryption, yields the fixed NO_PASSWORD constant.
            DESCryptor().encrypt(context.packageName, dbPassword) ?: NO_PASSWORD
        } catch (e: Exception) {
            Logger.e(TAG, e.message ?: "Cannot encrypt DB password", e)
            NO_PASSWORD
        }
    }

    /**
     * @return The version code of this build, or -1 if it cannot be determined.
     */
    fun getVersionCode(context: Context): Int {
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.e(TAG, e.message ?: "Unable to determine version code", e)
        }
        return -1
    }

    /**
     * Gets the current version string.
     */
    fun getVersionName(context: Context): String {
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.e(TAG, e.message ?: "Unable to determine version name", e)
        }
        return ""
    }

    /**
     * @param context Context of this component.
     * @return The application version.
     */
    fun getAppVersion(context: Context): String {
        return getVersionName(context)
    }

    fun isPreferredBarCodeScannerInstalled(context: Context): Boolean {
        return try {
            // Presence is tested only by whether the package manager knows this package name;
            // flags of 0 request no extra info.
            context.packageManager.getApplicationInfo("com.google.zxing.client.android", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    // Connection related

    fun isConnectedToMobileData(context: Context): Boolean {
        // Checks only the type of the active network, not whether it is connected;
        // isNetworkAvailable also checks isConnected.
        val netInfo = getConnectionType(context)
        return netInfo != null && netInfo.type == ConnectivityManager.TYPE_MOBILE
    }

    fun isConnectedToWifi(context: Context): Boolean {
        val netInfo = getConnectionType(context)
        return netInfo != null && ConnectivityManager.TYPE_WIFI == netInfo.type
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Returns the active default network's info, or null when there is none.
     */
    fun getConnectionType(context: Context): NetworkInfo? {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo
    }

    fun hasLocationProviderEnabled(context: Context): Boolean {
        // True if either the GPS provider or the network provider is enabled; the network check is
        // skipped when GPS is on.
        return isGpsLocationProviderEnabled(context) || isNetworkLocationProviderEnabled(context)
    }

    fun isGpsEnabled(context: Context): Boolean {
        // Queries the same provider as isGpsLocationProviderEnabled.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    fun isGpsLocationProviderEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    fun isNetworkLocationProviderEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
