/*
 * Stores and queries notifications locally through NotificationDao. Reads, purges, bulk saves and
 * status updates pass their outcome to a LoadDataCallback. Creation has no callback and only logs
 * its failures.
 */
package com.cynovio.holmes.data.source.local

import android.content.Context
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.NotificationDao
import com.cynovio.holmes.data.source.NotificationDataSource
import com.cynovio.holmes.model.repo.Notification
import java.sql.SQLException

class NotificationLocalDataSource(
    private val context: Context,
    private val notificationDao: NotificationDao) : NotificationDataSource {

    /**
     * A SQLException is logged under TAG and swallowed, so the caller cannot tell whether the row
     * was written.
     */
    override fun createNotification(notification: Notification) {
        try {
            notificationDao.create(notification)
        } catch (e: SQLException) {
            Logger.e(TAG, "Failed to create notification", e)
        }
    }

    override fun findAllNotifications(callback: LoadDataCallback<List<Notification>>) {
        try {
            callback.onSuccess(notificationDao.findAll())
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    /**
     * The query string goes to the DAO unchanged, in whatever form purgeNotifications expects.
     */
    override fun purgeNotifications(query: String, callback: LoadDataCallback<Void>) {
        try {
            notificationDao.purgeNotifications(query)

            callback.onSuccess(null)
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    /**
     * Catches any Exception, wider than the SQLException-only handlers around it. It reports
     * success through the no-argument onSuccess.
     */
    override fun save(notifications: List<Notification>, callback: LoadDataCallback<Void>) {
        try {
            notificationDao.save(notifications)
            callback.onSuccess()
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * Like purgeNotifications, hands the query to the DAO as is and reports success with null.
     */
    override fun updateStatusByReferenceId(query: String, callback: LoadDataCallback<Void>) {
        try {
            notificationDao.updateStatus(query)

            callback.onSuccess(null)
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    companion object {
        private val TAG = NotificationLocalDataSource::class.java.simpleName
    }
}
