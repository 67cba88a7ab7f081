/*
 * Exercises the messaging screens, push handling and token registration against TenantApiServer,
 * with messaging switched on for the signed-in session. Screens are opened through open, which
 * records each controller so tearDown can pause, stop and destroy them before the server stops.
 * push builds a Firebase messaging Intent from string pairs and delivers it straight to
 * FCMMessageReceiverService, so its branches are reached without Firebase itself. Screen tests
 * then poll with until for results that arrive through polling or background sends.
 */
package com.cynovio.holmes.service.fcm

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import org.robolectric.RuntimeEnvironment
import backend.TenantApiServer
import com.cynovio.holmes.R
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.presentation.chat.MessagingChatActivity
import com.cynovio.holmes.presentation.chat.MessagingContactsActivity
import com.cynovio.holmes.service.MessageService
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.service.intent.signIn
import com.cynovio.holmes.service.intent.until
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val server = TenantApiServer()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun setUp() { server.start(0); signIn(server).isMessagingEnabled = true } // as the login screen leaves it
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * The chat test stops the server itself, so runCatching keeps a second stop from failing
     * teardown.
     */
    @After fun tearDown() { screens.forEach { it.pause().stop().destroy() }; runCatching { server.stop() } } // leaving a screen ends its poll

    /**
     * setup brings the screen to the resumed state, and its controller is kept for teardown.
     */
    private fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(screen, intent).setup().also { screens += it }.get()

    private fun push(vararg data: Pair<String, String>) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, FCMMessageReceiverService::class.java)
        // Each pair becomes a string extra, which is the push's data as the service receives it.
        data.forEach { (k, v) -> intent.putExtra(k, v) }
        Robolectric.buildService(FCMMessageReceiverService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun contactsAreListedAndOpeningOneOpensTheChat() {
        val contacts = open(MessagingContactsActivity::class.java)
        val list = contacts.findViewById<ListView>(R.id.contact_list)
        // The contact list fills asynchronously, and a missing adapter counts as empty.
        until { list.adapter?.count ?: 0 > 0 }
        shadowOf(list).performItemClick(0)
        val next = shadowOf(contacts).nextStartedActivity
        assertEquals(MessagingChatActivity::class.java.name, next.component!!.className)
        // The first contact is agent-1002, and its id travels to the chat as an extra.
        assertEquals("agent-1002", next.getStringExtra(MessagingChatActivity.EXTRA_CONTACT_ID))
    }

    @Test
    fun chatShowsTheConversationSendsAndPolls() {
        val chat = open(MessagingChatActivity::class.java, MessagingChatActivity.getIntent(app, "agent-1002", "Ben Cruz", null))
        val rows = chat.findViewById<LinearLayout>(R.id.conversation_list)
        val send = chat.findViewById<ImageButton>(R.id.send_messaging_button)
        assertFalse(send.isEnabled) // empty message is not sent

        server.postMessage("agent-1002", "agent-1001", "Are you on site?")
        // The message posted on the server reaches the screen only through the chat's poll.
        until { rows.childCount >= 1 }

        chat.findViewById<EditText>(R.id.chat_content).setText("On my way")
        send.performClick()
        // The send is checked against the server's stored messages, not against the screen.
        until { server.messages.any { it.get("content").asString == "On my way" } }
        until { chat.findViewById<EditText>(R.id.chat_content).text.isEmpty() } // the sent text is cleared

        // With the server down, the next send fails.
        server.stop()
        chat.findViewById<EditText>(R.id.chat_content).setText("Lost?")
        send.performClick()
        until { send.isEnabled } // failed send: the text stays and sending is offered again
        assertEquals("Lost?", chat.findViewById<EditText>(R.id.chat_content).text.toString())
    }

    @Test
    fun pushesSaveMessagesStartDownloadsAndTokensRegister() {
        // While logged out, a push carrying FromId is saved as an unread message and raises a
        // notification.
        SessionLocalDataSource.getInstance().isLoggedIn = false
        push("FromId" to "agent-1002", "Message" to "Call me", "MessageId" to "msg-9", "Timestamp" to "2024-05-02T11:00:00.000Z", "TaskStatus" to "New message")
        assertTrue(MessageService().getUnreadMessages()!!.any { it.id == "msg-9" })
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        // A push without FromId, carrying a task status, adds a second notification.
        push("Message" to "Task FS-0009 assigned", "TaskStatus" to "Assigned")
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)

        // Once logged in, a push with only a Message starts TaskDownloadService, which the shadow
        // application records.
        SessionLocalDataSource.getInstance().isLoggedIn = true
        push("Message" to "New task FS-0009")
        assertEquals(TaskDownloadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // TokenService handles the instance-id event and stores the current token in the session.
        Robolectric.buildService(TokenService::class.java, Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1)
        val token = FirebaseInstanceId.getInstance().token
        assertEquals(token, SessionLocalDataSource.getInstance().fcmRegistrationId)
        // the screens send the stored token to the web
        open(MessagingContactsActivity::class.java).registerFCMToPowerFormWeb()
        // registrationIds is searched as text, since only the token's presence in what was sent is
        // checked.
        until { server.registrationIds.values.any { it.toString().contains(token!!) } }
    }
}
