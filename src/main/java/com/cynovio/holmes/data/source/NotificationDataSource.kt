package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Notification

/**
 * Notification storage; createNotification reports nothing back.
 */
interface NotificationDataSource {

    fun save(list: List<Notification>, callback: LoadDataCallback<Void>)
    fun findAllNotifications(callback: LoadDataCallback<List<Notification>>)
    /**
     * Fire-and-forget: no callback, so failures are not reported to the caller.
     */
    fun createNotification(notification: Notification)

    /**
     * Update status of the notification(s) to READ
     */
    fun updateStatusByReferenceId(notificationId: String, callback: LoadDataCallback<Void>)

    /**
     * Delete the Notification with the referenceId
     */
    fun purgeNotifications(referenceId: String, callback: LoadDataCallback<Void>)
}
