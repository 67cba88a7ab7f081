/*
 * Extension helpers over Android framework classes cover system-service lookups, permission
 * checks, API-level branches for colors, drawables, the status bar and vibration, notification
 * channel setup, and file checksum checks. No helper keeps shared state. The SHA variants build a
 * fresh MessageDigest per call and pass it to validate. Version-gated helpers read
 * Build.VERSION.SDK_INT at call time, so one build picks the newer or older framework call on each
 * device.
 */
package com.cynovio.holmes.commons.extensions.android

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Build
import android.os.Vibrator
import android.os.VibrationEffect
import android.provider.SearchRecentSuggestions
import android.provider.Settings
import android.util.Base64
import android.view.Window
import android.view.WindowManager
import android.webkit.MimeTypeMap
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.cynovio.holmes.commons.extensions.file.FileUtil
import com.cynovio.holmes.commons.logs.Logger
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * A null or empty extension returns null without a lookup; otherwise the extension goes through
 * FileUtil.getFileExtension before the MimeTypeMapCompat lookup.
 */
fun MimeTypeMap.getMimeTypeFromExtensionCompat(extension: String?): String? {
    return if (!extension.isNullOrEmpty()) {
        val compatExtension = FileUtil.getFileExtension(extension)
        MimeTypeMapCompat.getMimeTypeFromExtension(compatExtension)
    } else null
}

/**
 * Same null-or-empty guard; any other input goes straight to MimeTypeMapCompat.
 */
fun MimeTypeMap.getExtensionFromMimeTypeCompat(mimeType: String?): String? {
    return if (!mimeType.isNullOrEmpty()) {
        MimeTypeMapCompat.getExtensionFromMimeType(mimeType)
    } else null
}

/**
 * Saves a new recent suggestion
 *
 * @param query the query string
 */
fun SearchRecentSuggestions.saveRecentQuery(query: String) {
    saveRecentQuery(query, null)
}

val Context.alarmManager: AlarmManager
    get() = getSystemService(Context.ALARM_SERVICE) as AlarmManager

/**
 * Returns the device's Android ID.
 */
@get:SuppressLint("HardwareIds")
val Context.deviceId: String
    get() = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)!!

val Context.downloadManager: DownloadManager
    get() = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

/**
 * Java callers reach this as downloadManagerOf, a plain function that takes the context.
 */
@JvmName("downloadManagerOf")
fun getDownloadManager(context: Context): DownloadManager = context.downloadManager

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/**
 * API 23 and later use Context.getColor; older devices fall back to the deprecated
 * Resources.getColor, which takes no theme.
 */
fun Activity.getColorCompat(@ColorRes id: Int): Int {
    return if (Build.VERSION.SDK_INT >= 23) this.getColor(id) else this.resources.getColor(id)
}



fun Context.getDrawableCompat(@DrawableRes resourceId: Int): Drawable? {
    return if (Build.VERSION.SDK_INT >= 21) this.getDrawable(resourceId) else this.resources.getDrawable(
        resourceId
    )
}

val Context.hasCoarseLocationPermission: Boolean
    get() = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

/**
 * True when either fine or coarse location is granted; both permissions are always checked.
 */
val Context.hasLocationPermissions: Boolean
    get() {
        val hasFineLocation = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val hasCoarseLocation = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        return hasFineLocation || hasCoarseLocation
    }

/**
 * Example: lat 1.5, long 2.5 and accuracy 10 give
 * "coordinates(lat,long)=1.5,2.5,time=…,accu=10.0m", because accuracy is a Float.
 */
val Location.info: String
    get() = "coordinates(lat,long)=$latitude,$longitude,time=$time,accu=${accuracy}m"

fun Window.setStatusBarColorCompat(@ColorInt color: Int) {
    val version = Build.VERSION.SDK_INT
    // Translucency is cleared on every version, but the color is applied only from Lollipop
    // onward.
    this.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    if (version >= Build.VERSION_CODES.LOLLIPOP) {
        this.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        this.statusBarColor = color
    }
}

fun Context.createNotificationChannelIfNotExists(
    id: String,
    name: String,
    desc: String,
    importance: Int
) {
    // Notification channels exist only from API 26; below that, the call does nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    val channel = notificationManager.getNotificationChannel(id)
    Logger.i("NOTIFICATION","$id = $channel")

    // An existing channel is left as it is, so a new name, description or importance for the same
    // id is not applied.
    if (channel != null) return

    NotificationChannel(id, name, importance).apply {
        description = desc
    }.also { notificationManager.createNotificationChannel(it) }
}



fun File.validateSha512(checkString: String) : Boolean {
    val messageDigest = MessageDigest.getInstance("SHA-512")
    return validate(checkString, messageDigest)
}

fun File.validateSha1(checkString: String) : Boolean {
    val messageDigest = MessageDigest.getInstance("SHA-1")
    return validate(checkString, messageDigest)
}

/**
 * Streams the file into the digest in 1024-byte chunks, so 2500 bytes go in as 1024, 1024 and 452.
 * It then Base64-encodes the hash without line breaks and compares it exactly, case included, with
 * checkString.
 */
fun File.validate(checkString: String, messageDigest: MessageDigest): Boolean {
    val stream = BufferedInputStream(FileInputStream(this))
    // use closes the stream even if a read throws; a missing file throws earlier, in
    // FileInputStream.
    stream.use {
        val input = ByteArray(1024)
        var i = stream.read(input)
        while (i != -1) {
            messageDigest.update(input, 0, i)
            i = stream.read(input)
        }
    }
    val hashPassword = messageDigest.digest()
    val byteArrayInputStream = Base64.encodeToString(hashPassword, Base64.NO_WRAP)
    return checkString == byteArrayInputStream.trim()
}

fun Context.notify(id: Int, notification: Notification) {
    // Posts through NotificationManagerCompat; reusing an id replaces the earlier notification.
    NotificationManagerCompat.from(this).notify(id, notification)
}

@Suppress("DEPRECATION")
fun Context.clickVibrateEffect() {
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (!vibrator.hasVibrator()) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A single 40 ms waveform: timings of 0, 10, 20 and 10 ms paired with amplitudes of 0,
            // 96, 64 and 96 on the 0–255 scale. A repeat value of -1 plays it once.
            vibrator.vibrate(
                VibrationEffect.createWaveform(
                    longArrayOf(0, 10, 20, 10),
                    intArrayOf(0, 96, 64, 96),
                    -1
                )
            )
        } else {
            // Older APIs have no amplitude control, so a single 15 ms pulse is used.
            vibrator.vibrate(15)
        }
    }
