/*
 * Deletes notifications older than a remotely configured number of days. executeUseCase reads that
 * setting and, only when it is positive, builds a DELETE statement with a date cutoff. It hands
 * the statement to the notification data source and relays success or failure to the use case
 * callback.
 */
package com.cynovio.holmes.domain.usecase.notification

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.NotificationDataSource
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.util.DateTimeUtil
import java.text.MessageFormat
import java.util.Calendar
import java.util.Date

class PurgeNotificationUseCase(private val notificationDataSource: NotificationDataSource, private val remoteConfigDataSource: RemoteConfigDataSource) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<*>>() {

    private fun createQuery(): String {
        val calendar = Calendar.getInstance()
        val currentDate = Date()
        calendar.time = currentDate
        // Example: a validity of 30 moves the cutoff back 30 days from now, so rows created before
        // that moment are deleted.
        calendar.add(Calendar.DAY_OF_MONTH, -remoteConfigDataSource.notificationDaysValidity)

        // The quotes go into the argument, not the pattern, because MessageFormat treats
        // apostrophes in a pattern as quoting characters.
        val dateEndStr = "'" + DateTimeUtil.MOBILE_DATE_TIME_FORMAT.format(calendar.time) + "'"

        return MessageFormat.format(
                "DELETE FROM notification WHERE dateCreated < {0}",
                dateEndStr)
    }

    override fun executeUseCase() {
        // A validity of zero or less skips the purge, and no callback is called.
        if (remoteConfigDataSource.notificationDaysValidity > 0) {
            val sql = createQuery()
            notificationDataSource.purgeNotifications(sql, object : LoadDataCallback<Void> {
                override fun onSuccess(data: Void?) {
                    useCaseCallback!!.onSuccess(null)
                }

                override fun onFailure(e: Exception) {
                    useCaseCallback!!.onFailure(e)
                }
            })
        }
    }

    companion object {

        private val TAG = PurgeNotificationUseCase::class.java.simpleName
    }
}
