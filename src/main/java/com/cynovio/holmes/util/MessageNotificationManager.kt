/*
 * Shows a notification for unread chat messages and broadcasts the unread count. sendNotification
 * first loads the unread messages and their count into fields. It then builds a notification whose
 * number is that count and whose tap opens either one sender's chat or the contacts list.
 * updateActionBarNotification broadcasts whatever count the last load left, so its value depends
 * on sendNotification having run before it.
 */
package com.cynovio.holmes.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.android.notify
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.presentation.chat.MessagingChatActivity
import com.cynovio.holmes.presentation.chat.MessagingContactsActivity
import com.cynovio.holmes.service.ContactService
import com.cynovio.holmes.service.MessageService

import android.support.v4.app.NotificationCompat.BigTextStyle as e0
import android.support.v4.app.NotificationCompat.Builder as f0

/**
 * Shows notifications for unread chat messages.
 */
class MessageNotificationManager(private val context: Context) : NotificationManager {

    companion object {

        /**
         * Extra key under which updateActionBarNotification puts the unread count.
         */
        const val NOTIFICATION_COUNT = "com.cynovio.holmes.NOTIFICATION_COUNT"

        /**
         * Action of the broadcast sent by updateActionBarNotification.
         */
        const val NOTIFICATION_ACTION_MESSAGE = "com.cynovio.holmes.NOTIFICATION_MESSAGE_COUNT"

        private val TAG = MessageNotificationManager::class.java.simpleName

        /**
         * The default notification sound URI, read once when the companion is initialized.
         */
        private val NOTIFICATION_SOUND = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        private val MESSAGE_VIBRATE_PATTERN = longArrayOf(800)
    }

    /**
     * Null until createNotificationBuilder runs, and replaced on every sendNotification.
     */
    private var builder: f0? = null

    private val messageService: MessageService = MessageService()

    private val contactService: ContactService = ContactService()

    /**
     * Set by readMessages. createPendingIntent asserts it non-null, so it must be loaded first.
     */
    private var unReadMessages: List<Message>? = null

    private var unReadMessagesCount: Int = 0

    /**
     * Builds the notification for the given message text.
     */
    private fun createNotificationBuilder(msg: String, title: String) {

        // Builds a new builder on each call. The number it shows comes from unReadMessagesCount,
        // so readMessages must have run before this.
        builder = f0(context, context.getString(R.string.id_web_notification_channel))
                .apply {
                    setSmallIcon(R.drawable.ic_notif_small)
                    setContentTitle(context.resources.getString(R.string.notification_new_message))
                    setStyle(e0().bigText(msg))
                    setAutoCancel(true)
                    setContentText(msg)
                    // number shown on the notification
                    setNumber(unReadMessagesCount)
                    setSound(NOTIFICATION_SOUND)
                    setVibrate(MESSAGE_VIBRATE_PATTERN)
                    // high priority
                    priority = 1
                    // Context.getColor exists from API 23 (M), so older versions use the Resources
                    // overload.
                    color = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) context.getColor(R.color.ic_system_notification) else context.resources.getColor(R.color.ic_system_notification)
                }
    }

    private fun createPendingIntent(): PendingIntent {
        // When the messages are not from multiple senders, the first one's sender is looked up. A
        // non-empty name opens that chat, and otherwise the contacts screen opens.
        val intent = if (!messageService.isMessagesFromMultipleSender(unReadMessages!!)) {
            val msg = CollectionUtil.getFirst(unReadMessages)
            val fromUserId = msg!!.fromId
            val userName = contactService.getUserName(fromUserId!!)
            if (userName != null && userName.isNotEmpty()) {
                MessagingChatActivity.getIntent(context, fromUserId, userName, null)
            } else {
                MessagingContactsActivity.getDefaultIntent(context)
            }
        } else {
            MessagingContactsActivity.getDefaultIntent(context)
        }
        return PendingIntent.getActivity(context, 0, intent, 0)
    }

    /**
     * Order matters here: readMessages fills the list and count, the builder reads the count, and
     * the pending intent reads the list.
     */
    override fun sendNotification(msg: String, title: String) {
        readMessages()
        createNotificationBuilder(msg, title)
        val pendingIntent = createPendingIntent()
        builder?.setContentIntent(pendingIntent)
        builder?.let {
            // The same id, 4000, is passed on every call.
            context.notify(4000, it.build())
        }
    }

    /**
     * Replaces the stored list and count, which createPendingIntent and
     * updateActionBarNotification read afterwards.
     */
    private fun readMessages() {
        unReadMessages = messageService.getUnreadMessages()
        unReadMessagesCount = unReadMessages!!.size
    }

    /**
     * Sends the count from the last readMessages call, or 0 if it has not run yet.
     */
    override fun updateActionBarNotification() {
        val intent = Intent(NOTIFICATION_ACTION_MESSAGE)
        intent.putExtra(NOTIFICATION_COUNT, unReadMessagesCount)
        context.sendBroadcast(intent)
    }

    override fun sendErrorNotification(msg: String, title: String, code: Int?, taskNumber: String) {
        // Error notifications are not shown for messages.
    }
}
