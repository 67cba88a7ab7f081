/*
 * Base activity for the app's screens. It builds the shared options menu with chat and task count
 * badges, routes menu picks, checks the login session on creation, and turns app broadcasts into
 * logout requests, relogin handling or dialogs. Broadcast receivers live from onResume to onPause
 * and the event bus subscription from onStart to onStop, so each kind of event reaches the screen
 * only in that window. Badge updates work only after onCreateOptionsMenu has installed the custom
 * action views. Services are created lazily by their getters and dropped by resetServices. Logout
 * is mostly requested by posting a LogoutEvent with a trigger on the event bus.
 */
package com.cynovio.holmes.presentation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import com.cynovio.holmes.R
import com.cynovio.holmes.broadcast.event.DatabaseExceptionEvent
import com.cynovio.holmes.broadcast.event.UnexpectedExceptionEvent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.extensions.eventbus.safeUnregister
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.model.GoogleRegistration
import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.about.AboutActivity
import com.cynovio.holmes.presentation.chat.MessagingChatActivity
import com.cynovio.holmes.presentation.chat.MessagingContactsActivity
import com.cynovio.holmes.presentation.gesture.GestureActivity
import com.cynovio.holmes.presentation.map.MapActivity
import com.cynovio.holmes.service.ContactService
import com.cynovio.holmes.service.MessageService
import com.cynovio.holmes.service.ServiceGroupService
import com.cynovio.holmes.service.TaskActionUpdateDetailService
import com.cynovio.holmes.service.UserService
import com.cynovio.holmes.service.intent.TaskSyncChangeType
import com.cynovio.holmes.service.intent.TaskSyncUtil
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.TaskNotificationManager
import com.cynovio.holmes.util.ToastManager
import com.cynovio.holmes.util.showMessageDialog

import java.text.MessageFormat

import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe

/**
 * Base activity that provides the shared options menu, session checks and broadcast receivers.
 */
abstract class BaseActivity @JvmOverloads constructor(isSecuredPage: Boolean = true) : GestureActivity(isSecuredPage) {
    private var appMessage: Snackbar? = null
    private var chatMenuItemView: View? = null
    private var dashBoardMenuItemView: View? = null
    /**
     * Lazily created on first read. After resetServices sets it to null, the next read builds a
     * fresh instance, so callers never see null through the getter.
     */
    private var messageService: MessageService? = null
        get() {
            if (field == null) {
                field = MessageService()
            }

            return field
        }

    /**
     * Same lazy pattern as messageService. Only this class can assign it, and only resetServices
     * does.
     */
    var userService: UserService? = null
        private set
        get() {
            if (field == null) {
                field = UserService()
            }

            return field
        }

    var contactService: ContactService? = null
        get() {
            if (field == null) {
                field = ContactService()
            }

            return field
        }

    private var serviceGroupService: ServiceGroupService? = null
        get() {
            if (field == null) {
                field = ServiceGroupService()
            }

            return field
        }

    /**
     * Fetched on every read through the no-argument getInstance, unlike sessionPreferences, which
     * onCreate sets once with this activity as context.
     */
    private val sessionValuesDataSource: SessionValuesDataSource
        get() = SessionLocalDataSource.getInstance()

    var sessionPreferences: SessionValuesDataSource? = null
    var settingsPreferences: SettingsDataSource? = null
        private set
    private var taskActionUpdateDetailService: TaskActionUpdateDetailService? = null

    var isActivityVisible: Boolean = false
        private set

    /**
     * Not assigned here. Reading it before some code assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    /**
     * Handles the app's LOGOUT broadcast. It does nothing on unsecured pages, so login-type
     * screens are not closed by session expiry.
     */
    private val logoutBroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(TAG, "Broadcast message received. action = ${intent.action!!}")
            if (isSecuredPage) {
                Logger.i(TAG, "Logout in progress..")
                when (LogoutBroadcaster.getTrigger(intent)) {
                    LogoutEvent.Trigger.UNAUTHORIZED -> {
                        ToastManager.showToast(context, R.string.toast_session_unauthorized_user)
                        eventBus.post(LogoutEvent(LogoutEvent.Trigger.UNAUTHORIZED))
                        return
                    }
                    // No toast for this trigger, unlike UNAUTHORIZED; only the event is posted.
                    LogoutEvent.Trigger.LOCATION_TOGGLED -> {
                        eventBus.post(LogoutEvent(LogoutEvent.Trigger.LOCATION_TOGGLED))
                        return
                    }
                    else -> {
                        // Any other trigger is treated as inactivity. It is ignored when the
                        // session workflow is IREPORT, so that workflow survives timeouts.
                        if (sessionValuesDataSource?.workflow != WorkFlow.IREPORT.name) {
                            ToastManager.showToast(context, R.string.toast_session_timed_out_message)
                            eventBus.post(LogoutEvent(LogoutEvent.Trigger.INACTIVITY))
                        }
                    }
                }

            }
        }
    }

    /**
     * Reacts only to TASK_UNASSIGNED task-sync broadcasts. It shows a dialog listing the removed
     * task numbers, and other change types are ignored.
     */
    private val removeTaskMessageReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (TaskSyncUtil.getChangeType(intent) == TaskSyncChangeType.TASK_UNASSIGNED) {
                val unassigned = TaskSyncUtil.getUnAssignedMessage(intent)
                // Comma separated task numbers, empty tokens skipped
                val taskNumbers = unassigned?.split(",")?.filter { it.isNotEmpty() }?.toTypedArray()
                // Picks the wording by token count. "12,15," gives ["12","15"] and the
                // multiple-task text; "7" gives the single-task text. The raw comma string, not
                // the filtered list, is what is formatted into the message.
                val message = if (taskNumbers!!.size > 1) {
                    getString(R.string.notification_message_multiple_task_removed)
                } else {
                    getString(R.string.notification_message_single_task_removed)
                }
                Logger.d(TAG, "Broadcast message received. Action = ${intent.action!!}")
                Logger.i(TAG, "Updating tasks.. Task Removed Task Number(s): $unassigned have been removed from the list")
                showMessageDialog(getString(R.string.notification_title_task_removed), MessageFormat.format(message, unassigned))
            }
        }

    }

    private val messageReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(TAG, "Broadcast message received. Action = ${intent.action!!}")
            updateChatCountBadge()
        }
    }

    /**
     * Receives the unread task count pushed by notifications and shows it on the dashboard badge.
     */
    private val taskCountReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(TAG, "Broadcast message received. Action = ${intent.action!!}")
            // A broadcast without the count extra is read as 1, so the badge still shows.
            val count = intent.getIntExtra("com.cynovio.holmes.NOTIFICATION_COUNT", 1)
            updateTaskCountBadge(count)
        }
    }

    var syncProgressMenuItem: MenuItem? = null

    /**
     * Taken from the factory once, when the activity is constructed. Its lifecycle registration is
     * in onStart and onStop.
     */
    val eventBus: EventBus = EventBusFactory.getInstance().eventBus

    val app: LocationAwareApplication
        get() = application as LocationAwareApplication

    /**
     * Null when the session holds no service group id; otherwise looked up through the lazily
     * created service on every read.
     */
    val serviceGroup: ServiceGroup?
        get() =  if (sessionPreferences!!.serviceGroupId != null) {
            serviceGroupService!!.getServiceGroup(sessionPreferences!!.serviceGroupId!!)
        }else{
            null
        }

    val serviceGroups: List<ServiceGroup>
        get() = serviceGroupService!!.serviceGroups

    /**
     * Queried again on every read. The result is non-null only if findById calls onSuccess before
     * it returns, since the local variable is returned right after the call.
     */
    val taskScreen: TaskScreen?
        get() {
            var loadedTaskScreen: TaskScreen? = null
            if (sessionPreferences!!.taskScreenId != null) {
                sessionPreferences!!.taskScreenId?.let {
                    taskScreenDataSource.findById(it, object : LoadDataCallback<TaskScreen> {
                        override fun onSuccess(data: TaskScreen?) {
                            loadedTaskScreen = data
                        }
                    })
                }
            }

            return loadedTaskScreen
        }

    val taskScreenDataSource: TaskScreenDataSource = InjectionCore.provideTaskScreenDataSource()

    /**
     * Builds a new service on each call instead of using the taskActionUpdateDetailService field.
     */
    private fun hasPendingTasksToUpload(): Boolean {
        return TaskActionUpdateDetailService().hasPendingOnlineTaskActionUpdateDetails()
    }

    /**
     * Handles ACTION_RELOGIN. The session is always marked as not logged in online first.
     */
    private val backgroundLoginReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            sessionPreferences?.isLoggedInOnline = false

            // The extra defaults to true, so only an intent that explicitly carries false sends
            // the user to the login screen. Intents from the no-argument
            // createReloginBroadcastIntent just clear the flag.
            if (!intent.getBooleanExtra(EXTRA_WEB_MOBILE_COMPATIBLE, true) && app.navigator != null) {
                app.navigator?.showLoginScreen(context, false)
            }

        }
    }

    private fun renderCustomMenu(menu: Menu) {
        createDashboardMenu(menu)
        createChatMenu(menu)
    }

    private fun setMenuItemVisibility(menuId: Int, isVisible: Boolean, menu: Menu) {
        val menuItem = menu.findItem(menuId)
        if (menuItem != null)
            menuItem.isVisible = isVisible
    }

    /**
     * True only for an assigned task screen with more than one queue. For example, an assigned
     * screen with 2 queues shows the dashboard item, and one with 1 queue hides it.
     */
    private fun shouldShowDashboardMenu(): Boolean {
        if (taskScreen != null && taskScreen?.isAssigned() == true && taskScreen?.queues != null && taskScreen?.queues!!.size > 1) {
            return true
        }

        return false
    }

    private fun toggleInvestigationMenu(menu: Menu, isAllowed: Boolean) {
        val menuMap = menu.findItem(R.id.action_task_map)
        val settingsPreferences = this.settingsPreferences
        val sessionPreferences = this.sessionPreferences

        //check if user is allowed to view in map and there is a user map screen
        if (settingsPreferences?.settingsMapEnabled == true && sessionPreferences?.userMapEnabled == true) {
            // The map item follows isAllowed only when both the global setting and the user's
            // session allow maps; otherwise it is hidden regardless.
            menuMap.isVisible = isAllowed
        } else {
            menuMap.isVisible = false
        }

        // The dashboard item uses the same rule: it is hidden unless shouldShowDashboardMenu
        // holds, and then it follows isAllowed.
        val menuDashBoard = menu.findItem(R.id.action_investigate_dashboard)
        if (shouldShowDashboardMenu()) {
            menuDashBoard.isVisible = isAllowed
        } else {
            menuDashBoard.isVisible = false
        }

    }

    /**
     * Silently does nothing until createDashboardMenu has set the action view, so counts broadcast
     * before the menu exists are not shown. A count of 0 or less hides the text but keeps its
     * layout space.
     */
    private fun updateTaskCountBadge(taskCount: Int) {
        if(isSecuredPage() && dashBoardMenuItemView !=null){
            dashBoardMenuItemView?.let {
                val textView = it.findViewById<TextView>(R.id.notifcation_task_count)
                if(taskCount > 0){
                    textView?.visibility = View.VISIBLE
                    textView?.text =taskCount.toString()
                }else{
                    textView?.visibility = View.INVISIBLE
                }

            }

        }
    }

    /**
     * On the dashboard, back does not leave the screen. A logout confirmation is shown, and the
     * Logout device event is sent only after the user confirms with Ok. Both the success
     * and failure callbacks end in the same step.
     */
    fun handleOnBackPressOnRootScreens(isDashboard: Boolean) {
        if (isDashboard) {
            AlertManager.newDialog(this@BaseActivity, getString(R.string.error_title_warning),
                    getString(R.string.message_to_logout), "Ok", DialogInterface.OnClickListener { dialogInterface, i ->
                eventBus.post(LogoutEvent(LogoutEvent.Trigger.USER_INITIATED))
                // Reports a Logout device event through the use case handler. Either outcome ends
                // in the same post, so the next step does not depend on whether reporting
                // succeeded.
                val handler = InjectionCore.provideUseCaseHandler()
                handler.execute(InjectionCore.provideDeviceEventMonitoringUseCase(), UseCaseRequest<UserLocationModel>(UserLocationModel(EventStatus.Logout)), object : UseCaseCallback<UseCaseResponse<Void>> {
                    override fun onFailure(error: Exception) {
                        logout()
                    }

                    override fun onSuccess(response: UseCaseResponse<Void>?) {
                        logout()

                    }

                    private fun logout() {
                        // The posted object is an anonymous class instance. The event bus delivers
                        // it only to subscribers whose parameter type is a supertype of that
                        // class, such as Any.
                        eventBus.post(object {})
                    }

                })
            },
                    "Cancel", DialogInterface.OnClickListener { dialogInterface, i -> }).show()
        } else {
            // On non-dashboard root screens back closes the activity, logging the current title as
            // the navigation source.
            Logger.i(TAG, MessageFormat.format("Page navigation: {0} > Back", title))
            finish()
            super.onBackPressed()
        }
    }

    /**
     * Both checks re-run the taskScreen lookup, so each call costs one data source query.
     */
    fun isInvestigation(): Boolean {
        return taskScreen?.isAssigned() == true
    }

    fun isApplication(): Boolean {
        return taskScreen?.isCreated == true
    }

    /**
     * sessionPreferences and settingsPreferences are null until this runs past super.onCreate, so
     * anything that reads them earlier sees null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settingsPreferences = SettingsLocalDataSource.instance
        sessionPreferences = SessionLocalDataSource.getInstance(this)
        // A secured page opened without a login session asks for an inactivity logout and closes
        // itself. The IREPORT workflow is exempt, matching the logout receiver.
        if (!sessionPreferences!!.isLoggedIn && this.isSecuredPage()) {
            if (sessionPreferences!!.workflow != WorkFlow.IREPORT.name) {
                eventBus.post(LogoutEvent(LogoutEvent.Trigger.INACTIVITY))
                finish()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.application, menu)
        if (isSecuredPage()) {
            // renderCustomMenu must run first: the two badge updates look inside the action views
            // it installs and skip work while those views are null.
            renderCustomMenu(menu)
            updateChatCountBadge()
            updateTaskCountBadge(TaskNotificationManager.unReadTaskCount)
            toggleInvestigationMenu(menu, isInvestigation())
            setMenuItemVisibility(R.id.action_messaging, sessionPreferences?.isMessagingEnabled ?: false, menu)
            setMenuItemVisibility(R.id.action_search, false, menu)
        }

        // The logout item is shown on every page, secured or not, after the secured-only
        // adjustments above.
        val menuItemLogout = menu.findItem(R.id.action_logout)
        menuItemLogout.isVisible = true
        return true
    }

    /**
     * Delivered by the event bus only while registered, between onStart and onStop.
     * NO_RESOURCE_MESSAGE marks events that carry no string resource, so the exception's own
     * message is shown instead.
     */
    @Subscribe
    fun onDatabaseUnexpectedExceptionEvent(event: DatabaseExceptionEvent) {
        if (event.resourceMessage == UnexpectedExceptionEvent.NO_RESOURCE_MESSAGE) {
            showMessageDialog(getString(R.string.error_title_database), event.exception.message)
        } else {
            showMessageDialog(getString(R.string.error_title_database), getString(event.resourceMessage))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.action_about -> {
                Logger.i(TAG, MessageFormat.format("Page navigation: {0} > Setting", title))
                startActivity(AboutActivity.getDefaultIntent(this))
                return true
            }
            R.id.action_task_map -> startActivity(MapActivity.getDefaultIntent(this))
            // Opens a single chat when every unread message comes from one sender, and the contact
            // list otherwise. For example, three unread messages all from one sender go straight
            // to that sender's chat. No unread messages, or messages from two senders, open the
            // contact list.
            R.id.action_messaging -> {
                var intent: Intent? = null
                val unreadMessages = messageService!!.getUnreadMessages()
                val screenTitle = title.toString()
                if (unreadMessages?.isEmpty() == true || messageService!!.isMessagesFromMultipleSender(unreadMessages!!)) {
                    intent = MessagingContactsActivity.getDefaultIntent(this)
                    Logger.i(TAG, MessageFormat.format("Page navigation: {0} > Contacts", screenTitle))
                } else {
                    // The single-sender branch still falls back to the contact list when the
                    // sender is not a known contact or has an empty full name, since the chat
                    // screen needs a name.
                    val senderId = CollectionUtil.getFirst(unreadMessages)!!.fromId
                    val userContact = contactService?.getContactById(senderId!!)
                    if (userContact != null) {
                        val fullName = userContact.fullName
                        val emailAddress = userContact.emailAddress
                        if (fullName != null && fullName.isNotEmpty()) {
                            intent = MessagingChatActivity.getIntent(this, senderId!!, fullName, emailAddress)
                            Logger.i(TAG, MessageFormat.format("Page navigation: {0} > Chat", screenTitle))
                        } else {
                            intent = MessagingContactsActivity.getDefaultIntent(this)
                            Logger.i(TAG, MessageFormat.format("Page navigation: {0} > Contacts", screenTitle))
                        }
                    } else {
                        intent = MessagingContactsActivity.getDefaultIntent(this)
                        Logger.i(TAG, MessageFormat.format("Page navigation: {0} > Contacts", screenTitle))
                    }
                }
                if (intent != null) {
                    startActivity(intent)
                }

                return true
            }
            // Map and logout fall out of the when block and reach the shared return true below.
            R.id.action_logout -> {
                eventBus.post(LogoutEvent(LogoutEvent.Trigger.USER_INITIATED))
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Undoes every registration made in onResume. Receivers therefore get nothing while the
     * activity is paused.
     */
    override fun onPause() {
        super.onPause()
        // One try covers all five calls, so the first exception skips the unregisters after it,
        // and the exception is discarded.
        try {
            unregisterReceiver(removeTaskMessageReceiver)
            unregisterReceiver(messageReceiver)
            unregisterReceiver(logoutBroadcastReceiver)
            unregisterReceiver(taskCountReceiver)
            unregisterReceiver(backgroundLoginReceiver)
        } catch (e: Exception) {
            // Intentionally left blank
        }

    }

    /**
     * Refreshes the chat badge each time the menu is prepared, so the count stays current after
     * invalidateOptionsMenu.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        updateChatCountBadge()
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * isActivityVisible stays true from here until onStop, including while the activity is paused.
     */
    override fun onResume() {
        super.onResume()

        // Mark that the activity is visible
        isActivityVisible = true
        updateChatCountBadge()

        // The badge refresh above reads the stored unread count, because messageReceiver only gets
        // broadcasts from this point on. A failure in one registration skips the rest and is only
        // logged.
        try {
            val taskFilter = IntentFilter("com.cynovio.holmes.NOTIFICATION_TASK_COUNT")
            val logoutFilter = IntentFilter("com.cynovio.holmes.LOGOUT")
            val messageFilter = IntentFilter("com.cynovio.holmes.NOTIFICATION_MESSAGE_COUNT")
            val reloginFilter = IntentFilter(ACTION_RELOGIN)
            registerAppReceiver(removeTaskMessageReceiver, TaskSyncUtil.createTaskSyncStatusIntentFilter())
            registerAppReceiver(messageReceiver, messageFilter)
            registerAppReceiver(logoutBroadcastReceiver, logoutFilter)
            registerAppReceiver(taskCountReceiver, taskFilter)
            registerAppReceiver(backgroundLoginReceiver, reloginFilter)
        } catch (e: Exception) {
            Logger.e(TAG, "Error encountered on the receiver/intent onResume(): $e")
        }

    }

    protected fun registerAppReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, so the LOGOUT and
        // RELOGIN actions cannot be triggered from outside. Before API 33 ContextCompat guards the
        // receiver with the app's own signature permission, declared in the manifest.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStart() {
        super.onStart()
        eventBus.register(this)
    }

    /**
     * Unsubscribes with the extension instead of plain unregister.
     */
    override fun onStop() {
        super.onStop()
        eventBus.safeUnregister(this)

        isActivityVisible = false
    }

    /**
     * Registers the FCM registration id with the PowerForm web
     */
    fun registerFCMToPowerFormWeb() {
        // Fire and forget: no callback is passed, so the outcome is not observed here. A missing
        // registration id or agent id is sent as an empty string.
        InjectionCore.provideUseCaseHandler()
                .execute(InjectionCore.provideRegisterFcmToWebUseCase(), UseCaseRequest(GoogleRegistration(sessionPreferences?.fcmRegistrationId ?: "",
                        sessionPreferences?.agentId ?: "")))
    }

    /**
     * Nulls every cached service so the lazy getters build new ones on next access.
     * taskActionUpdateDetailService has no lazy getter, so it stays null after this.
     */
    fun resetServices() {
        messageService = null
        userService = null
        contactService = null
        serviceGroupService = null
        taskActionUpdateDetailService = null
    }

    fun togglePrintMenu(menu: Menu, isAllowed: Boolean) {
        val menuTaskForm = menu.findItem(R.id.action_print)
        menuTaskForm.isVisible = isAllowed
    }

    /**
     * A no-op until a subclass assigns syncProgressMenuItem. Showing swaps in the progress bar
     * layout and expands it; hiding removes the action view.
     */
    fun toggleSyncProgressIconShow(isShow: Boolean) {
        if (syncProgressMenuItem == null) {
            return
        }

        if (isShow) {
            syncProgressMenuItem?.setActionView(R.layout.widget_progressbar)
            syncProgressMenuItem?.expandActionView()
        } else {
            syncProgressMenuItem?.setActionView(null)
        }
    }

    /**
     * Skipped while finishing, on unsecured pages, or before createChatMenu has run. A zero count
     * hides the text but keeps its space.
     */
    fun updateChatCountBadge() {
        if(!isFinishing() && isSecuredPage() &&  chatMenuItemView != null ) {
            val countUnreadMessages  = messageService!!.unreadMessagesCount
            val textView = chatMenuItemView!!.findViewById<TextView>(R.id.notifcation_message_count)
            if(countUnreadMessages > 0) {
                textView.visibility = View.VISIBLE
                textView.text = countUnreadMessages.toString()
            } else{
                textView.visibility = View.INVISIBLE
            }
        }

    }

    /**
     * Replaces the messaging item's view with the chat badge layout and keeps a reference for
     * later badge updates.
     */
    private fun createChatMenu(menu: Menu) {
        val menuMessaging = menu.findItem(R.id.action_messaging)
        menuMessaging?.let {
            it.setActionView(R.layout.menu_item_chat)
            chatMenuItemView = it.actionView
            // A custom action view takes the item's clicks, so the listener routes them back into
            // onOptionsItemSelected to keep one navigation path.
            chatMenuItemView!!.setOnClickListener(View.OnClickListener {
                onOptionsItemSelected(menuMessaging)
            })
        }
    }

    /**
     * Same approach as createChatMenu, for the dashboard item and its task count badge.
     */
    private fun createDashboardMenu(menu: Menu) {
        val menuTask = menu.findItem(R.id.action_investigate_dashboard)
          menuTask?.let {
            it.setActionView(R.layout.menu_item_task)
            dashBoardMenuItemView = menuTask.getActionView()
            dashBoardMenuItemView!!.setOnClickListener(View.OnClickListener {
                onOptionsItemSelected(menuTask)
            })
        }

    }

    companion object {

        val TAG: String = BaseActivity::class.java.simpleName
        /**
         * The action that backgroundLoginReceiver listens for in onResume.
         */
        private val ACTION_RELOGIN = "com.cynovio.holmes.ACTION_RELOGIN"
        var EXTRA_WEB_MOBILE_COMPATIBLE = "com.cynovio.holmes.EXTRA_WEB_MOBILE_COMPATIBLE"
            private set

        /**
         * Builds an action-only intent for backgroundLoginReceiver. Passing false makes that
         * receiver open the login screen.
         */
        fun createReloginBroadcastIntent(isCompatible: Boolean): Intent {
            val intent = Intent()
            intent.action = ACTION_RELOGIN
            intent.putExtra(EXTRA_WEB_MOBILE_COMPATIBLE, isCompatible)
            return intent
        }

        /**
         * Defaults to a compatible relogin, which only clears the online login flag.
         */
        fun createReloginBroadcastIntent(): Intent {
            return createReloginBroadcastIntent(true)
        }

    }
}
