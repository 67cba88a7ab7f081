/*
 * Base screen for task pages: it sets up the options menu and a floating action menu whose buttons
 * the presenter asks for through TaskNavigator callbacks, and it sends button and menu taps back
 * to taskPresenter. Action buttons are keyed by label in floatingButtons, which exists only after
 * onCreate. taskPresenter and fabMenu are not assigned in this class, and every call on them is
 * skipped while they are null. Cancelling an application asks for confirmation, runs the delete
 * use case through the handler and, on success, opens the default task list.
 */
package com.cynovio.holmes.presentation

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.view.menu.MenuBuilder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseResponse
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.chat.MessagingChatActivity
import com.cynovio.holmes.presentation.chat.MessagingContactsActivity
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.service.AttachmentService
import com.cynovio.holmes.service.MessageService
import com.cynovio.holmes.service.ServiceTypeService
import com.cynovio.holmes.service.TaskSearchService
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.InjectionCore
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu

abstract class TaskBaseActivity : BaseActivity(), TaskNavigator {
    /**
     * Not assigned in this class; while null, cancel-menu taps, action-button taps and the
     * menu-creation hook do nothing.
     */
    var taskPresenter: TaskPresenter? = null

    private var actionBarMenu: Menu? = null
    private var cancelApplication: MenuItem? = null
    /**
     * Maps each label to its button; addActionButton checks this map first, so each label gets at
     * most one button.
     */
    private var floatingButtons: MutableMap<String, FloatingActionButton>? = null

    var fabMenu: FloatingActionMenu? = null
    private var formsButton: FloatingActionButton? = null
    internal var remarksButton: FloatingActionButton? = null
    internal var scanButton: FloatingActionButton? = null

    /**
     * Each service is built on first access; unsafeLazy does no locking, so first access must come
     * from a single thread.
     */
    val attachmentService by unsafeLazy { AttachmentService() }
    val taskSearchService by unsafeLazy { TaskSearchService() }
    val serviceTypeService by unsafeLazy { ServiceTypeService() }

    private val useCaseHandler by unsafeLazy { InjectionCore.provideUseCaseHandler() }

    val taskDeleteUseCase by unsafeLazy { InjectionCore.provideTaskDeleteUseCase(this) }

    var filter: String? = null

    @Suppress("UNUSED_VALUE")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Until this runs, addActionButton still adds buttons to fabMenu but cannot record them,
        // so clearActionButton and toggleActionButtonEnabled would never reach them.
        floatingButtons = HashMap()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        actionBarMenu = menu
        // Stored before the presenter hook below runs, so a call back into addCancelMenu from that
        // hook already finds the item.
        cancelApplication = menu.findItem(R.id.action_cancel_application)

        taskPresenter?.onCreateOptionsMenu()

        val logoutMenuItem = menu.findItem(R.id.action_logout)
        // Assumes the inflated menu contains action_logout; it stays hidden on every task screen.
        logoutMenuItem.isVisible = false

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The cancel item is consumed here, while the about item finishes the screen and still
        // falls through to super.
        if (item.itemId == R.id.action_cancel_application) {
            taskPresenter?.attemptDeleteTask()
            return true
        } else if (item.itemId == R.id.action_about) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun addCancelMenu(visible: Boolean) {
        cancelApplication?.isVisible = visible
    }

    override fun addActionButton(label: String, primary: Boolean) {
        // Example: calling addActionButton("Submit", true) and then ("Submit", false) creates one
        // button with the send icon; the second call does nothing.
        if (floatingButtons?.get(label) == null) {
            val actionButton = FloatingActionButton(this)
            actionButton.buttonSize = FloatingActionButton.SIZE_MINI
            actionButton.labelText = label

            fabMenu?.addMenuButton(actionButton)

            floatingButtons?.put(label, actionButton)

            if (primary) {
                actionButton.setImageResource(R.drawable.ic_send_white_24dp)
            } else {
                actionButton.setImageResource(R.drawable.ic_slideshow_white_24dp)
            }

            // The listener keeps the label so the presenter learns which action was tapped.
            actionButton.setOnClickListener(ActionButtonOnClickListener(label))
        }
    }

    override fun clearActionButton() {
        floatingButtons?.values?.forEach {
            fabMenu?.removeMenuButton(it)
        }

        // Emptying the map after removal lets the same labels be added again later.
        floatingButtons?.clear()
    }

    override fun addRemarksButton(visible: Boolean) {
        // The button is created once and reused; the parent check below keeps repeated calls with
        // true from adding it to the menu twice.
        if (visible && remarksButton == null) {
            remarksButton = FloatingActionButton(this).apply {
                buttonSize = FloatingActionButton.SIZE_MINI
                labelText = getString(R.string.action_add_remarks)
                setImageResource(R.drawable.ic_mode_edit_white_24dp)
                setColorNormalResId(R.color.app_primary)
                // A tap only closes the floating menu.
                setOnClickListener {
                    fabMenu?.close(true)
                }
            }
        }

        if (visible && remarksButton != null && remarksButton?.parent == null) {
            fabMenu?.addMenuButton(remarksButton)
        } else if (!visible && remarksButton != null) {
            fabMenu?.removeMenuButton(remarksButton)
        }
    }

    /**
     * Same create-once, add-if-detached, remove-when-hidden pattern as the remarks button.
     */
    override fun addRemoveScanButton(visible: Boolean) {
        if (visible && scanButton == null) {
            scanButton = FloatingActionButton(this).apply {
                buttonSize = FloatingActionButton.SIZE_MINI
                labelText = getString(R.string.action_attachment)
                setImageResource(R.drawable.ic_attach_file_white_24dp)
                setColorNormalResId(R.color.app_primary)
                setOnClickListener {
                    fabMenu?.close(true)
                }
            }
        }

        if (visible && scanButton != null && scanButton?.parent == null) {
            fabMenu?.addMenuButton(scanButton)
        } else if (!visible && scanButton != null) {
            fabMenu?.removeMenuButton(scanButton)
        }
    }

    override fun showTaskListScreen(flag: Boolean) {
        val taskScreen: TaskScreen? = taskScreen
        // The list intent is built only when taskScreen is non-null.
        val intent = taskScreen?.let { TaskListActivity.getIntent(this, it) }
        startActivity(intent)
    }

    override fun toggleActionButtonEnabled(enabled: Boolean) {
        floatingButtons?.values?.forEach {
            // Only label-keyed action buttons change; the remarks and scan buttons keep their
            // visibility.
            it.visibility = if (enabled) View.VISIBLE else View.GONE
        }
    }

    /**
     * Nothing runs until the user confirms; on success the task list opens on top, and this screen
     * is not finished here.
     */
    fun cancelApplication(task: Task) {
        AlertManager.showConfirmationDialog(this,
            getString(R.string.error_title_warning), getString(R.string.cancel_application), {
            val request = TaskDeleteUseCaseRequest.newInstance(task)

            useCaseHandler?.execute(taskDeleteUseCase, UseCaseRequest(request),
                object : UseCaseCallback<UseCaseResponse<TaskDeleteUseCaseResponse>> {
                    override fun onSuccess(response: UseCaseResponse<TaskDeleteUseCaseResponse>?) {
                        Logger.i(TAG, "Successfully deleted task.")

                        val intent = TaskListActivity.getDefaultIntent(this@TaskBaseActivity)

                        startActivity(intent)
                    }

                    override fun onFailure(error: Exception) {
                        Logger.e(TAG, "Failed to delete task.", error)
                        // On failure the task is flagged as not saved.
                        task.isSaved = false
                    }
                })
        })
    }

    @SuppressLint("RestrictedApi")
    override fun toggleActionBarMenuEnabled(enabled: Boolean) {
        // Requires onCreateOptionsMenu to have stored the menu; only visible items change, so
        // hidden ones such as logout stay as they are.
        val menuBuilder = actionBarMenu as MenuBuilder
        val menuItems = menuBuilder.visibleItems

        menuItems.forEach {
            it.isEnabled = enabled
        }
    }

    /**
     * For any other item this finishes the screen and calls BaseActivity's handler directly,
     * skipping this class's cancel and about handling.
     */
    fun navigate(item: MenuItem): Boolean {
        if (R.id.action_logout == item.itemId) {
            val logoutEvent = LogoutEvent(LogoutEvent.Trigger.USER_INITIATED)
            EventBusFactory.getInstance().eventBus.post(logoutEvent)
        } else if (R.id.action_messaging == item.itemId) {
            handleMessage()
        } else {
            finish()
            return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onBackPressed() {
        // Back first closes an open floating menu and leaves the screen only on the next press.
        if (fabMenu != null && fabMenu?.isOpened == true) {
            fabMenu?.close(true)
        } else {
            super.onBackPressed()
        }
    }

    private fun handleMessage() {
        val messageService = MessageService()
        val messages = messageService.getUnreadMessages()
        var intent: Intent? = null

        if (messages != null && (messages.isEmpty() ||
            messageService.isMessagesFromMultipleSender(messages))) {
            // No unread messages, or unread messages from several senders.
            intent = MessagingContactsActivity.getDefaultIntent(this)
        } else {
            // Reached when there is exactly one sender, and also when messages is null.
            val firstMessage = CollectionUtil.getFirst(messages)

            // let runs even when fromId is null; the name then stays null and the contacts screen
            // opens.
            firstMessage?.fromId.let {
                val senderName = if (it != null) contactService?.getUserName(it) else null

                if (senderName.isNullOrBlank()) {
                    intent = MessagingContactsActivity.getDefaultIntent(this)
                } else {
                    // it is non-null here, because senderName can only be non-blank when it was
                    // looked up from a non-null id.
                    intent = MessagingChatActivity.getIntent(this, messageSenderId = it!!,
                        messageSender = senderName, emailAddress = null)
                }
            }
        }

        Logger.i(TAG, "Page Navigation: $title > Messaging")

        startActivity(intent)
    }

    /**
     * Inner class, so it can reach taskPresenter and fabMenu of the owning activity.
     */
    inner class ActionButtonOnClickListener(private val label: String)
        : View.OnClickListener {

        override fun onClick(v: View) {
            taskPresenter?.attemptAction(label)

            // Closes the menu only if it is open, after the presenter has been told about the tap.
            fabMenu?.let {
                if (it.isOpened) {
                    it.close(true)
                }
            }
        }
    }
}

/** A lazy value for the main thread only: no locking. */
private fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)
