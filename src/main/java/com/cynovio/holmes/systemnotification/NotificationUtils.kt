/*
 * Defines integer ids for the app's notifications and two Context extensions that register
 * notification channels. Each extension reads the channel id, name and description from string
 * resources and passes them to createNotificationChannelIfNotExists, so calling either one again
 * is expected to leave an existing channel alone. The service channel uses the minimum importance
 * level and the web channel uses the maximum.
 */
package com.cynovio.holmes.systemnotification

import android.app.NotificationManager
import android.content.Context
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.android.createNotificationChannelIfNotExists

/**
 * Notification ids used by the app's notifications.
 */
const val ID_TASK_NOTIFICATION = 1000

const val ID_HEARTBEAT_NOTIFICATION = 3000

const val MESSAGE_NOTIFICATION = 4000

/**
 * The ids are distinct, so notifications posted under different ids don't replace one another.
 */
const val ID_USER_MONITORING_NOTIFICATION = 2000

/**
 * Foreground Notification channel must be NotificationManager.IMPORTANCE_MIN
 */
fun Context.createServiceNotificationChannel() {
    val id = getString(R.string.id_service_notification_channel)
    val name = getString(R.string.name_service_notification_channel)
    val description = getString(R.string.desc_service_notification_channel)
    createNotificationChannelIfNotExists(id, name, description, NotificationManager.IMPORTANCE_MIN)
}

fun Context.createWebNotificationChannel() {
    val channel_id = getString(R.string.id_web_notification_channel)
    val channel_name = getString(R.string.name_web_notification_channel)
    val description = getString(R.string.desc_web_notification_channel)
    // Maximum importance ranks web notifications at the opposite end from the service channel.
    createNotificationChannelIfNotExists(channel_id, channel_name, description, NotificationManager.IMPORTANCE_MAX)
}
