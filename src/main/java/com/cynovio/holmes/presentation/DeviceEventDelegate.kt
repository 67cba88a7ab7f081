/*
 * Collects a snapshot of device facts: network, battery, storage, settings, permissions,
 * identifiers, installed apps and root indicators. Each fact comes from its own getter that reads
 * Android system services or settings on demand. The system managers and session values come in
 * through the constructor, while the two database file handles are resolved once at construction
 * from session-derived names. Many getters that touch settings, files or hidden APIs catch
 * exceptions, log through Logger and return a fallback such as 0, false, null or Unknown. Private
 * helpers for permission checks, installed-app lookup and root detection are shared across the
 * getters.
 */
package com.cynovio.holmes.presentation

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import com.cynovio.holmes.commons.extensions.android.hasCoarseLocationPermission
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.dao.ormlite.refdata.RefDataDBHelper
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.model.BatteryStatus
import com.cynovio.holmes.model.ConnectionType

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Holds no mutable state, so getters can be called in any order after construction; getMobileData
 * and getGps fetch their own system services instead of using the injected ones.
 */
class DeviceEventDelegate(
	private val context: Context,
	private val telephonyManager: TelephonyManager,
	private val connectivityManager: ConnectivityManager,
	private val activityManager: ActivityManager,
	private val wifiManager: WifiManager,
	private val sessionValuesDataSource: SessionValuesDataSource
) {
	companion object {
		val TAG: String = DeviceEventDelegate::class.java.simpleName
		/**
		 * Labels returned by getDataBearer; any network type it does not map falls back to the
		 * unknown label.
		 */
		private const val dataBearerUnknown = "Unknown"

		private const val dataBearer2G = "2G"

		private const val dataBearer3G = "3G"

		private const val dataBearer4G = "4G"
		/**
		 * Compared against the value returned by the reflective getWifiApState call in
		 * getMobileHotspot.
		 */
		private const val AP_STATE_ENABLED = 13

		/**
		 * Package names passed to isAppInstalled.
		 */
		private const val barcodeAppUri = "com.google.zxing.client.android"
		private const val wazeAppUri = "com.waze"
		/**
		 * Paths probed by checkRootFiles; an existing file at any one of them marks the device as
		 * rooted.
		 */
		private val rootFiles = arrayOf(
			"/system/app/Superuser.apk",
			"/system/bin/su",
			"/system/xbin/su",
			"/system/sd/xbin/su",
			"/system/bin/failsafe/su",
			"/data/local/xbin/su",
			"/data/local/bin/su",
			"/sbin/su",
			"/data/local/su",
			"/su/bin/su"
		)

		/**
		 * The pattern has no milliseconds or zone, so getCurrentMobileDate's round trip turns
		 * 12:34:56.789 into 12:34:56.000 in the default time zone.
		 */
		private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
	}

	/**
	 * agentId and tenantId are read once here, so later changes to the session values do not
	 * change these names.
	 */
	private val mainDbName = "${sessionValuesDataSource.agentId}-holmes.db"
	private val refDataDumpDbName = "${sessionValuesDataSource.tenantId}-${RefDataDBHelper.DATABASE_NAME}"
	/**
	 * getDatabasePath only builds a path; if no file exists there, length() yields 0.
	 */
	private val mainDb: File? = LocationAwareApplication.context.getDatabasePath(mainDbName)
	private val refDataDumpDb: File? = LocationAwareApplication.context.getDatabasePath(refDataDumpDbName)

	@SuppressLint("MissingPermission")

	fun getActiveConnectionStrength(): Int {
		try {
			// With no active network the strength is 0.
			if (connectivityManager.activeNetworkInfo == null) return 0
			// Wi-Fi RSSI is reported in dBm and is usually negative, for example -55.
			if (connectivityManager.activeNetworkInfo?.typeName == "WIFI") return wifiManager.connectionInfo.rssi
			return if (LocationAwareApplication.context.hasCoarseLocationPermission) {
				// Only the first entry of allCellInfo is used; a null or empty list, or a cell
				// type not listed below, gives 0.
				when (val cellInfo: CellInfo? = telephonyManager.allCellInfo?.firstOrNull()) {
					is CellInfoGsm -> cellInfo.cellSignalStrength.dbm
					is CellInfoLte -> cellInfo.cellSignalStrength.dbm
					is CellInfoCdma -> cellInfo.cellSignalStrength.dbm
					is CellInfoWcdma -> cellInfo.cellSignalStrength.dbm
					else -> 0
				}
			} else 0
		} catch (ex: Exception) {
			Logger.w(
				TAG,
				"Failed to get Active Connection Strength Information",
				ex
			)
		}
		// Reached only after an exception was caught and logged.
		return 0
	}

	fun getActiveConnectionType(): ConnectionType? {
		// A missing active network yields null; every type name other than WIFI maps to Cellular.
		val typeName = connectivityManager.activeNetworkInfo?.typeName ?: return null
		return if (typeName == "WIFI") ConnectionType.WIFI else ConnectionType.Cellular
	}

	fun getAirplaneMode(): Boolean {
		try {
			// The default of 0 means an absent setting reads as airplane mode off.
			return Settings.Global.getInt(
				context.contentResolver,
				Settings.Global.AIRPLANE_MODE_ON,
				0
			) != 0
		} catch (ex: Exception) {
			Logger.w(TAG, "Failed to get Airplane Mode Information", ex)
		}
		return false
	}

	fun getAppVersion(): String? {
		return DeviceManager.getAppVersion(context)
	}

	fun getApplicationSize(): Long {
		try {
			// Sum of both database file sizes in bytes; a missing file adds 0, so 3 MB plus an
			// absent file is 3 MB.
			return (mainDb?.length() ?: 0L) + (refDataDumpDb?.length() ?: 0L)
		} catch (ex: Exception) {
			Logger.w(TAG, "Failed to get Application Size", ex)
		}
		return 0
	}

	fun getAutomaticTime(): Boolean {
		try {
			return Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 0) == 1
		} catch (ex: Exception) {
			Logger.w(TAG, "Failed to get Automatic Time Information", ex)
		}
		return false
	}

	fun getAvailableSpace(): Long? {
		try {
			val path = Environment.getExternalStorageDirectory()
			val stat = StatFs(path.path)
			// Free bytes are block size times available blocks, e.g. 4096 × 1,000,000 =
			// 4,096,000,000.
			return stat.blockSizeLong * stat.availableBlocksLong
		} catch (ex: Exception) {
			Logger.w(TAG, "Failed to get AvailableSpace", ex)
		}
		return null
	}

	fun getBarcodeScannerInstalled(): Boolean {
		return isAppInstalled(barcodeAppUri)
	}

	fun getBatteryLevel(): Int? {
		try {
			val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
			// Registering a null receiver just returns the sticky battery intent, so nothing has
			// to be unregistered afterwards.
			val batteryStatus = context.registerReceiver(null, ifilter)
			// Returns the raw EXTRA_LEVEL, not scaled by EXTRA_SCALE; null when no sticky intent
			// exists.
			return batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
		} catch (ex: Exception) {
			Logger.w(TAG, "Failed to get Battery Level", ex)
		}
		return 0
	}

	fun getBatteryStatus(): BatteryStatus? {
		try {
			val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
			val batteryStatus = context.registerReceiver(null, ifilter)
			// -1 when the extra is missing, which matches none of the plug constants below, so the
			// device counts as unplugged.
			val chargePlug: Int? = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
			val usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
			val acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC
			val wirelessCharge: Boolean = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS
			val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, 0)

			val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
			val isPluggedIn = usbCharge || acCharge || wirelessCharge
			// Order matters: full-and-plugged wins, then charging, then unplugged; plugged in but
			// not charging and not full, e.g. USB with NOT_CHARGING, falls to Unknown.
			return when {
				isPluggedIn && status == BatteryManager.BATTERY_STATUS_FULL -> BatteryStatus.Full
				isCharging -> BatteryStatus.Charging
				!isPluggedIn -> BatteryStatus.Unplugged
				else -> BatteryStatus.Unknown
			}
		} catch (ex: Exception) {
			Logger.w(TAG, "Failed to get Battery Status", ex)
		}
		return BatteryStatus.Unknown
	}

	fun getCameraPermission(): Boolean {
		return isPermissionGranted(Manifest.permission.CAMERA)
	}

	fun getCarrier(): String? {
		// A blank operator name becomes null.
		return if (telephonyManager.networkOperatorName.isNotBlank()) telephonyManager.networkOperatorName else null
	}

	fun getCurrentMobileDate(): Date {
		val date = Date()
		val formattedDate = dateFormat.format(date)
		return dateFormat.parse(formattedDate)
	}

	fun getDataBearer(): String? {
		// Preset so that an exception inside the lookup still returns Unknown.
		var bearer: String? = dataBearerUnknown
		try {
			// Network types outside these lists, such as newer generations, map to Unknown.
			bearer = when (this.telephonyManager.networkType) {
				TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> dataBearer2G
				TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP -> dataBearer3G
				TelephonyManager.NETWORK_TYPE_LTE -> dataBearer4G
				else -> dataBearerUnknown
			}
		} catch (ex: Exception) {
			Logger.w(TAG, "Failed to get Data Bearer Information", ex)
		}

		return bearer
	}

	fun getDeveloperSettings(): Boolean {
		try {
			// No default is given, so a missing setting throws SettingNotFoundException, which is
			// caught and read as false; this log call passes no exception.
			return Settings.Global.getInt(
				context.contentResolver,
				Settings.Global.DEVELOPMENT_SETTINGS_ENABLED
			) == 1
		} catch (ex: Exception) {
			Logger.w(TAG, "Failed to get Developer Settings Information")
		}
		return false
	}

	fun getDeviceModel(): String {
		return Build.MODEL
	}

	fun getGalleryPermission(): Boolean {
		return isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	}

	fun getGooglePlayServicesVersion(): Int {
		// getPackageInfo throws NameNotFoundException when the package is absent, and nothing here
		// catches it.
		return context.packageManager.getPackageInfo("com.google.android.gms", 0).versionCode
	}

	fun getGps(): Boolean? {
		// Declared nullable, but this path always returns a Boolean.
		val lm = LocationAwareApplication.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
	}

	@SuppressLint("MissingPermission")
	fun getICCID(): String? {
		// Returns the SIM serial only below Android 10 and with READ_PHONE_STATE; otherwise null.
		return if (isPermissionGranted(Manifest.permission.READ_PHONE_STATE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) telephonyManager.simSerialNumber
		else null
	}

	@SuppressLint("MissingPermission", "HardwareIds")
	fun getIMEI(): String? {
		try {
			// Only API levels 26 through 28 with READ_PHONE_STATE read the IMEI; every other case
			// returns null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& isPermissionGranted(Manifest.permission.READ_PHONE_STATE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
			)
				return telephonyManager.imei
		} catch (ex: Exception) {
			Logger.w(TAG, "Failed to get IMEI", ex)
		}
		return null
	}

	fun getIMSI(): String? {
		// Same gating as getICCID: permission first, then an API level below Android 10.
		return if (isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) telephonyManager.subscriberId
		else null else null
	}

	fun getInstallationKey(): String? {
		return sessionValuesDataSource.deviceId
	}

	fun getLocationPermission(): Boolean {
		// Both coarse and fine location must be granted for true.
		return isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
				&& isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)
	}

	fun getMobileData(): Boolean? {
		val cm: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

		try {
			// Calls the hidden getMobileDataEnabled method through reflection; any lookup or
			// invoke failure is logged and yields false.
			val cmClass = Class.forName(cm.javaClass.name)
			val method: Method = cmClass.getDeclaredMethod("getMobileDataEnabled")
			method.isAccessible = true // Make the method callable
			// get the setting for "mobile data"
			return method.invoke(cm) as Boolean
		} catch (ex: Exception) {
			Logger.w(TAG, "Failed to get Mobile Data Information", ex)
		}
		return false
	}

	fun getMobileHotspot(): Boolean {
		return try {
			// getDeclaredMethod searches only the runtime class itself; a failure is logged as an
			// error and reads as false.
			val method: Method = wifiManager.javaClass.getDeclaredMethod("getWifiApState")
			method.isAccessible = true
			method.invoke(wifiManager) == AP_STATE_ENABLED
		} catch (e: Exception) {
			Logger.e(TAG, "Error encountered while retrieving MobileHotspot Info.", e)
			false
		}
	}

	fun getMobileNumber(): String? {
		return if (isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) telephonyManager.line1Number else null
	}

	fun getOSVersion(): String {
		return android.os.Build.VERSION.RELEASE
	}

	fun getRAM(): Long {
		val memInfo = ActivityManager.MemoryInfo()
		activityManager.getMemoryInfo(memInfo)
		// totalMem is the total RAM in bytes, not the free amount.
		return memInfo.totalMem
	}

	fun getSmsPermission(): Boolean {
		return isPermissionGranted(Manifest.permission.RECEIVE_SMS)
	}

	fun getWazeInstalled(): Boolean {
		return isAppInstalled(wazeAppUri)
	}

	fun getWifi(): Boolean? {
		return wifiManager.isWifiEnabled
	}

	fun isDeviceRooted(): Boolean {
		// Short-circuits in order of cost: the build tag, then file probes, and only then spawning
		// a process.
		return checkBuildTag() || checkRootFiles() || canExecuteRootCommands()
	}

	fun isNetworkTimeEnabled(): Boolean {
		// Same check as getAutomaticTime, but reads through the application context and lets
		// exceptions propagate.
		return Settings.Global.getInt(
			LocationAwareApplication.context.contentResolver,
			android.provider.Settings.Global.AUTO_TIME,
			0
		) == 1
	}

	// Mock GPS detection is not implemented
	fun mockGps(): Boolean? {
		return null
	}

	/**
	 * check if the build-tags contain "test-keys"
	 */
	private fun checkBuildTag(): Boolean {
		val tag = Build.TAGS
		// A null TAGS value counts as not rooted.
		return tag != null && tag.contains("test-keys")
	}

	/**
	 * Check whether or not some programs that require superuser access are installed
	 */
	private fun checkRootFiles(): Boolean {
		// Stops at the first path that exists.
		return rootFiles.any { File(it).exists() }
	}

	/**
	 * Check if there is a program that will run with superuser privileges
	 */
	private fun canExecuteRootCommands(): Boolean {
		var process: Process? = null
		return try {
			// Runs which for su; any first output line counts as found, and a failure to start the
			// process counts as not found.
			process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
			val line = BufferedReader(InputStreamReader(process?.inputStream)).readLine()
			line != null
		} catch (e: Throwable) {
			false
		} finally {
			// The finally block destroys the process on both the success path and the failure
			// path.
			process?.destroy()
		}
	}

	/**
	 * Check if a particular app is installed
	 */
	private fun isAppInstalled(uri: String): Boolean {
		val pm: PackageManager = context.packageManager
		try {
			// An absent package throws, which the empty catch turns into false.
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
			return true
		} catch (e: Exception) {
		}
		return false
	}

	private fun isPermissionGranted(permission: String): Boolean {
		// ContextCompat.checkSelfPermission returns PERMISSION_GRANTED only for a permission this
		// app holds at runtime.
		return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
	}
}
