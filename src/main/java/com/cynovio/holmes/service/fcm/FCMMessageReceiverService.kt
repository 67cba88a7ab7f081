/*
 * Handles incoming Firebase Cloud Messaging data payloads. A payload without a "FromId" key is
 * treated as a task notice; any other payload is a chat message. Task notices show a toast and
 * start a task download when the session is logged in and the app has focus. Messages are built
 * into a Message and saved through MessageService. Afterwards, logged-in users get an action bar
 * notification update, and logged-out users get a system notification when both the text and
 * "TaskStatus" are present.
 */
package com.cynovio.holmes.service.fcm

import com.cynovio.holmes.commons.extensions.android.clickVibrateEffect
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.service.MessageService
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.MessageNotificationManager
import com.cynovio.holmes.util.NotificationManager
import com.cynovio.holmes.util.TaskNotificationManager
import com.cynovio.holmes.util.ToastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.sql.SQLException

class FCMMessageReceiverService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage?) {
        Logger.i(TAG, "Device have received a Notification through FCM")
        // Payloads with null data are ignored entirely, with no notification, sound or save.
        if (message?.data != null) {
            val fromId = message.data["FromId"]
            // Messages without a sender are task notifications
            val isTask = fromId == null
            val msg = message.data["Message"]
            val navigator = (application as LocationAwareApplication).navigator
            val notificationManager: NotificationManager

            if (isTask) {
                notificationManager = TaskNotificationManager(this, navigator)

                val session = SessionLocalDataSource.getInstance()
                // The download starts only when both flags hold; otherwise the task notice still
                // shows its toast and notification steps.
                if (session.isAppOnFocus && session.isLoggedIn) {
                    TaskDownloadService.startService(this)
                }

                ToastManager.showToast(this, msg.toString())
            } else {
                notificationManager = MessageNotificationManager(this)
                val incomingMessage = Message()
                val messageId = message.data["MessageId"]

                // Without a "MessageId" key, the message keeps whatever id a new Message starts
                // with.
                if (messageId != null) {
                    incomingMessage.id = messageId
                }

                incomingMessage.content = msg
                incomingMessage.fromId = fromId
                incomingMessage.timestamp = DateTimeUtil.parseTimeStamp(message.data["Timestamp"])
                incomingMessage.read = false
                saveMessage(incomingMessage)
            }

            // Login state is read again here, so the notification path follows the session as it
            // is after the steps above.
            if (SessionLocalDataSource.getInstance().isLoggedIn) {
                notificationManager.updateActionBarNotification()
            } else {
                val taskStatus = message.data["TaskStatus"]
                if (msg != null && taskStatus != null) {
                    notificationManager.sendNotification(msg, taskStatus)
                }
            }

            // Sound and vibration are only for task notices with text; chat messages and empty
            // task notices stay silent.
            if (isTask && !msg.isNullOrEmpty()) {
                AlertManager.playSuccessNotificationSound(this)
                clickVibrateEffect()
            }
        }
    }

    /**
     * An SQLException is logged and swallowed, so a failed save does not stop the notification
     * steps that follow.
     */
    private fun saveMessage(message: Message) {
        try {
            Logger.i(TAG, "Saving message")
            MessageService().save(message)
            Logger.i(TAG, "Finish Saving")
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while saving message.", e)
        }
    }

    companion object {
        private val TAG = FCMMessageReceiverService::class.java.simpleName
    }
}
