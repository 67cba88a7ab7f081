package com.cynovio.holmes.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.android.notify
import com.cynovio.holmes.presentation.taskdetail.TaskDetailActivity
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.service.ServiceGroupService
import android.support.v4.app.NotificationCompat.BigTextStyle as e0
import android.support.v4.app.NotificationCompat.Builder as f0

class TaskNotificationManager
/**
 * Constructor, build new instance of [TaskNotificationManager]
 *
 * @param context the context
 */
(
        private val context: Context,
        val navigator: Navigator? = null) : NotificationManager {
    private var builder: f0? = null
    private val serviceGroupService: ServiceGroupService

    init {
        serviceGroupService = ServiceGroupService()
    }

    /**
     * Method to create notification [f0] object
     *
     * @param msg the message
     * @param title the title of the notification
     */
    private fun createNotificationBuilder(msg: String, title: String) {
        // Each call replaces the previous builder, so only the latest message is ever posted.
        builder = f0(context, context.getString(R.string.id_service_notification_channel))
        builder!!.setSmallIcon(R.drawable.ic_notif_small)
        builder!!.setContentTitle(title)

        val bigTextStyle = e0()
        bigTextStyle.bigText(msg)
        builder!!.setStyle(bigTextStyle)
        builder!!.setAutoCancel(true) //cancels the notification after the user press it
        builder!!.setContentText(msg) //message body

        //we increase the number of unread notification and show them
        unReadTaskCount++
        builder!!.setNumber(unReadTaskCount)
        builder!!.setSound(NOTIFICATION_SOUND)
        builder!!.setVibrate(TASK_VIBRATE_PATTERN)
        builder!!.priority = 1
        // Context.getColor exists from API 23 (M); older devices use the deprecated Resources
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder!!.color = context.getColor(R.color.ic_system_notification)
        } else {
            builder!!.color = context.resources.getColor(R.color.ic_system_notification)
        }
    }


    private fun createPendingErrorIntent(taskId: Int?, taskNumber: String): PendingIntent {
        val taskDetailIntent =
                TaskDetailActivity.createPendingIntent(context, taskId!!, taskNumber)
        // Request code 0 and flags 0 mean every such PendingIntent shares one slot, so a later one
        // may reuse the earlier intent's extras.
        return PendingIntent.getActivity(context, 0, taskDetailIntent, 0)
    }

    private fun createPendingIntent(): PendingIntent? {
        val intent: Intent?
        intent = if (serviceGroupService.serviceGroups.isEmpty()) {
            navigator?.createLoginIntent(context)
        } else {
            TaskListActivity.getDefaultIntent(context)
        }

        // Without a navigator there may be no intent, and the notification then opens nothing when
        // tapped.
        return if (intent != null) {
            PendingIntent.getActivity(context, 0, intent, 0)
        } else {
            null
        }
    }

    /**
     * Method to send error notification to the notificationText manager,
     * this notification has a pending intent to the Task detail activity.
     */
    override fun sendErrorNotification(msg: String, title: String, taskId: Int?, taskNumber: String) {
        createNotificationBuilder(msg, title)

        val pendingIntent = createPendingErrorIntent(taskId, taskNumber)
        builder?.setContentIntent(pendingIntent)
        if (builder != null) {
            // The task id doubles as the notification id, so a new error for the same task
            // replaces the old one.
            context.notify(taskId!!, builder!!.build())
        }
    }

    /**
     * Method to send a notification to android notificationText manager.
     *
     * @param msg the notification msg
     * @param title the notification title
     */
    override fun sendNotification(msg: String, title: String) {
        createNotificationBuilder(msg, title)

        val pendingIntent = createPendingIntent()
        builder?.setContentIntent(pendingIntent)
        if (builder != null) {
            // All general notifications share one id, so each replaces the one before.
            context.notify(NOTIFICATE_ID, builder!!.build())
        }
    }

    override fun updateActionBarNotification() {
        val intent = Intent(NOTIFICATION_ACTION_TASK)
        // You can also include some extra data.
        TaskNotificationManager.unReadTaskCount++
        intent.putExtra(NOTIFICATION_COUNT, unReadTaskCount)
        context.sendBroadcast(intent)
    }

    companion object {

        private const val NOTIFICATE_ID = 1000

        //unreadTaskCount keeps track of how many unread tasks we have
        var unReadTaskCount = 0
            private set
        private val NOTIFICATION_SOUND = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        const val NOTIFICATION_ACTION_TASK = "com.cynovio.holmes.NOTIFICATION_TASK_COUNT"
        const val NOTIFICATION_COUNT = "com.cynovio.holmes.NOTIFICATION_COUNT"
        private val TASK_VIBRATE_PATTERN = longArrayOf(500, 500, 1000)


        fun resetUnReadTaskCount() {
            unReadTaskCount = 0
        }
    }
}
