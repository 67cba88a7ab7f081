/*
 * Shows the conversation with one contact and lets the user send messages to them. The contact id
 * comes from the intent extras, or from a notification's "FromId". Messages are read from
 * messageService and drawn as one inflated row each, and every render marks them read. A send runs
 * messageSendingUseCase through useCaseHandler, and its callback posts a success or failure event
 * on the shared event bus. The @Subscribe methods then save the message and re-render, or
 * re-enable the button. Further refreshes come from a broadcast receiver (registered onResume,
 * unregistered onPause), from a Timer started in onStart that runs the poll use case, and from
 * MessageDownloadSuccessEvent.
 */
package com.cynovio.holmes.presentation.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.broadcast.event.MessageDownloadSuccessEvent
import com.cynovio.holmes.broadcast.event.MessagingSendFailedEvent
import com.cynovio.holmes.broadcast.event.MessagingSendSuccessEvent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.domain.usecase.message.MessagePollUseCase
import com.cynovio.holmes.domain.usecase.message.MessageSendingUseCase
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.model.repo.UserContact
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.service.ContactService
import com.cynovio.holmes.service.MessageService
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.ToastManager
import com.cynovio.holmes.util.showMessageDialog

import com.google.common.eventbus.Subscribe

import java.sql.SQLException
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class MessagingChatActivity : BaseActivity() {

    /**
     * The last list loaded for the contact; onCreate sets it to an empty list, and
     * renderMessageList skips drawing while it is null.
     */
    private var messages: List<Message>? = null
    /**
     * Used both to query messages and to decide which side each row is drawn on.
     */
    internal var selectedContactId: String? = null
    /**
     * Holds the contact's email address, not a display name, and becomes message.to on send.
     */
    internal var selectedContactName: String? = null
    /**
     * True when the extras carry a "Message" string.
     */
    internal var isMessageFromNotif = false
    /**
     * Created in onStart only when the poll interval is positive, and cancelled in onPause.
     */
    private var timer: Timer? = null
    /**
     * Disabled until text is typed; disabled again while a send is in flight.
     */
    internal var sendButton: ImageButton? = null
    internal var contentView: EditText? = null

    internal val useCaseHandler: UseCaseHandler by lazy { InjectionCore.provideUseCaseHandler() }
    internal val messageSendingUseCase: MessageSendingUseCase by lazy { InjectionCore.provideMessageSendingUseCase(this) }
    private val messagePollUseCase: MessagePollUseCase by lazy { InjectionCore.provideMessagePollUseCase(this) }
    private val remoteConfigDataSource: RemoteConfigDataSource by lazy { InjectionCore.provideRemoteConfigDataSource() }
    private val messageService: MessageService by lazy { MessageService() }

    companion object {
        private val TAG = MessagingChatActivity::class.java.simpleName
        /**
         * Only the companion can reassign these keys because of the private setters.
         */
        var EXTRA_CONTACT_ID: String = "com.cynovio.holmes.EXTRA_CONTACT_ID"
            private set
        var EXTRA_CONTACT_NAME: String = "com.cynovio.holmes.EXTRA_CONTACT_NAME"
            private set
        var EXTRA_CONTACT_EMAIL: String = "com.cynovio.holmes.EXTRA_CONTACT_EMAIL"
            private set

        /**
         * contact.id must be non-null or the !! throws; the name extra is looked up through
         * contactService rather than taken from the contact.
         */
        fun getIntent(contact: UserContact, context: Context, contactService: ContactService): Intent {
            return Intent(context, MessagingChatActivity::class.java)
                    .putExtra(EXTRA_CONTACT_ID, contact.id)
                    .putExtra(EXTRA_CONTACT_NAME, contactService.getUserName(contact.id!!))
                    .putExtra(EXTRA_CONTACT_EMAIL, contact.emailAddress)
        }

        /**
         * The email extra is left out entirely when emailAddress is null.
         */
        fun getIntent(context: Context, messageSenderId: String, messageSender: String, emailAddress: String?): Intent {
            val intent = Intent(context, MessagingChatActivity::class.java)
                    .putExtra(EXTRA_CONTACT_ID, messageSenderId)
                    .putExtra(EXTRA_CONTACT_NAME, messageSender)
            if (emailAddress != null) {
                intent.putExtra(EXTRA_CONTACT_EMAIL, emailAddress)
            }
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_message_chat)
        Logger.i(TAG, "Create activity = Messaging")

        messages = ArrayList()

        contentView = this.findViewById(R.id.chat_content)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Starting this activity with no extras throws here.
        val bundle = intent.extras!!
        val fromID = bundle.getString("FromId")
        isMessageFromNotif = bundle.getString("Message") != null

        // An explicit contact id wins; a null or empty extra falls back to the notification's
        // "FromId".
        selectedContactId = if (intent.getStringExtra(EXTRA_CONTACT_ID).isNullOrEmpty()) {
            fromID
        } else {
            intent.getStringExtra(EXTRA_CONTACT_ID)
        }

        // If no contact matches, the name stays null, the input keeps its default state and the
        // title is not set.
        val contact = contactService!!.getContactById(selectedContactId!!)
        if (contact != null) {
            selectedContactName = contact.emailAddress

            // For the system contact the input is disabled and dimmed to half alpha, and no text
            // watcher is attached, so the send button stays disabled.
            if (contact.emailAddress != this.resources.getString(R.string.system_email)) {
                contentView?.isFocusableInTouchMode = true
                contentView?.requestFocus()
                contentView?.addTextChangedListener(textChangedListener)
                supportActionBar!!.title = contact.fullName
            } else {
                contentView?.hint = ""
                contentView?.isEnabled = false
                contentView?.alpha = .5f
            }
        }

        Logger.i(TAG, "Loading messages from $selectedContactName..")
        renderConversations()
        initSendMessageButton()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false means no options menu is shown.
        return false
    }

    @Subscribe
    fun onMessageDownloadSuccess(event: MessageDownloadSuccessEvent) {
        // Saves the downloaded batch first so the reload below reads it back from the store.
        messageService.saveBatch(event.messages!!)
        renderConversations()
    }

    @Subscribe
    fun onMessagingSendFailedEvent(event: MessagingSendFailedEvent) {
        // Lets the user retry after a failed send.
        sendButton?.isEnabled = true
    }

    @Subscribe
    fun onMessagingSendSuccessEvent(event: MessagingSendSuccessEvent) {
        val message: Message
        try {
            Logger.i(TAG, "Message Sent")

            // Clearing the text also fires the text watcher, which disables the button because the
            // text is now empty.
            contentView?.text = Editable.Factory.getInstance().newEditable("")

            renderConversations()
            renderMessageList()

            sendButton!!.isEnabled = false
            message = event.message!!

            // The returned message is stored as read and sent, so its row shows the delivered
            // icon.
            message.userId = message.fromId
            message.setRead(true)
            message.setSent(true)

            messageService.save(message)

            renderConversations()
        } catch (e: SQLException) {
            Logger.e(TAG, "Message Not Sent.", e)
        }

    }

    /**
     * The button is disabled at once so a second tap cannot start another send before the callback
     * posts an event. The sender name is formatted as "lastName, firstName", e.g. "X" and "Y" give
     * "X, Y".
     */
    private val sendButtonOnClickListener = View.OnClickListener {
        sendButton = findViewById<ImageButton>(R.id.send_messaging_button)
        sendButton!!.isEnabled = false

        val message = Message()

        message.userId = selectedContactId
        message.setContent(contentView?.text.toString())
        message.from = String.format("%s, %s", sessionPreferences!!.lastName, sessionPreferences!!.firstName)
        message.fromId = sessionPreferences!!.agentId
        message.to = selectedContactName
        message.toId = selectedContactId
        message.setRead(false)

        Logger.i(TAG, "Sending message..")
        // The result is not handled here; both branches post events that the @Subscribe methods
        // above handle.
        useCaseHandler.execute(messageSendingUseCase, UseCaseRequest<Message>(message), object : UseCaseCallback<UseCaseResponse<Message>> {
            override fun onSuccess(response: UseCaseResponse<Message>?) {
                val responseValues = response?.responseValue
                EventBusFactory.getInstance().eventBus.post(object : MessagingSendSuccessEvent {
                    override val message: Message?
                        get() = responseValues
                })
            }

            override fun onFailure(error: Exception) {
                Logger.e(TAG, "Error sending message " + error.message)
                ToastManager.showToast(this@MessagingChatActivity, R.string.toast_network_error)
                EventBusFactory.getInstance().eventBus.post(object : MessagingSendFailedEvent() {

                })
            }
        })
    }

    private val textChangedListener = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {
            // Send is enabled only while the input holds at least one character.
            sendButton!!.isEnabled = editable.toString().isNotEmpty()
        }

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            //Ignore
        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            //Ignore
        }
    }

    /**
     * Fires for the NOTIFICATION_MESSAGE_COUNT action registered in onResume; an intent without an
     * action makes the !! throw.
     */
    private val newMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action!!
            Logger.d(TAG, "Broadcast message received. Action = $action")

            Logger.i(TAG, "Updating messages..")
            renderConversations()
            messageService.markAllMessagesAsRead(messages!!)
        }
    }

    private fun createConversationRow(message: Message): View {
        // Messages whose sender is the open contact use the left layout; everything else,
        // including the user's own messages, uses the right.
        val convertViewRight: RelativeLayout = if (selectedContactId == message.fromId) {
            layoutInflater.inflate(R.layout.messaging_chat_row_left, null) as RelativeLayout
        } else {
            layoutInflater.inflate(R.layout.messaging_chat_row_right, null) as RelativeLayout
        }

        val contentText = convertViewRight.findViewById<TextView>(R.id.content)
        val timeStampView = convertViewRight.findViewById<TextView>(R.id.timeStamp)
        contentText.text = message.getContent()

        // Age in milliseconds; a message stamped 90000 ms ago passes 90000 along with its
        // timestamp. A null timestamp throws.
        val messageTimeStamp = Date().time - message.timestamp!!.time
        timeStampView.text = DateTimeUtil.getMessageTimeStamp(messageTimeStamp, message.timestamp!!)

        val sentIcon = convertViewRight.findViewById<TextView>(R.id.delivered)
        // The safe call covers a row layout that has no delivered view.
        sentIcon?.visibility = if (message.isSent) View.VISIBLE else View.GONE

        return convertViewRight
    }

    private fun initSendMessageButton() {
        sendButton = findViewById<ImageButton>(R.id.send_messaging_button)
        sendButton?.setOnClickListener(sendButtonOnClickListener)
        sendButton?.isEnabled = false
    }

    private fun renderConversations() {
        Logger.i(TAG, "Loading messages from db..")
        try {
            // On SQLException the previous list is kept and an error dialog is shown.
            messages = messageService.getMessages(selectedContactId!!)
            renderMessageList()
        } catch (e: SQLException) {
            Logger.e(TAG, "Error loading messages.", e)
            val errorTitle = resources.getString(R.string.error_title_database)
            showMessageDialog(errorTitle, e.message ?: "Error loading messages")
        }
    }

    private fun renderMessageList() {
        // The lookup runs on the calling thread, while the view changes below are posted to the UI
        // thread.
        val messageList = findViewById<View>(R.id.conversation_list) as LinearLayout
        runOnUiThread {
            // The list is emptied before rows are re-added, so repeated renders do not duplicate
            // rows.
            messageList.removeAllViewsInLayout()
            if (messages != null) {
                for (message in messages!!) {
                    val instanceOfView = createConversationRow(message)
                    messageList.addView(instanceOfView)
                }
                messageList.refreshDrawableState()
                // Every render marks all loaded messages as read, so simply viewing the
                // conversation clears unread state.
                messageService.markAllMessagesAsRead(messages!!)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Must pair with registerReceiver in onResume; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(newMessageReceiver)
        timer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter("com.cynovio.holmes.NOTIFICATION_MESSAGE_COUNT")
        registerReceiver(newMessageReceiver, filter)
    }

    override fun onStart() {
        super.onStart()

        // The interval is in milliseconds; zero or less turns polling off. With a delay of 0 the
        // first poll runs at once, then repeats at each interval on the Timer's thread.
        val timeWaitInMilliseconds = remoteConfigDataSource.messagePollIntervalConversation
        if (timeWaitInMilliseconds > 0) {
            timer = Timer()
            timer!!.schedule(MessagePollTask(), 0, timeWaitInMilliseconds)
        }
    }

    internal inner class MessagePollTask : TimerTask() {
        override fun run() {
            // Runs on the Timer's background thread, not the UI thread.
            useCaseHandler.execute(messagePollUseCase)
        }
    }
}
