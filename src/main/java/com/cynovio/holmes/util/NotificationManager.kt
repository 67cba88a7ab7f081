/*
 * Contract for posting error notifications tied to a task, posting plain notifications, and
 * refreshing the action-bar notification.
 */
package com.cynovio.holmes.util

interface NotificationManager {
    fun sendErrorNotification(msg: String,
                              title: String,
                              taskId: Int?,
                              taskNumber: String)

    fun sendNotification(msg: String, title: String)

    fun updateActionBarNotification()
}
