/*
 * Binds one titled, collapsible group of task rows in a sectioned task list and turns taps, long
 * presses and avatar flips into multi-selection. Each row's avatar is a FlipView. Flipping it
 * reports the task as checked or unchecked to the presenter, which owns the shared list of
 * selected ids, and passes along an ActionModeCallback that builds the contextual menu from the
 * task screen's supported actions. Menu clicks gather the selected tasks from all sections and
 * hand them to the presenter. Ending the action mode posts a cancel event on the shared event bus,
 * and every registered row holder answers it by clearing the selection and flipping back.
 */
package com.cynovio.holmes.presentation.tasklist

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v7.view.ActionMode
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.domain.usecase.GetAllAttachmentByTaskIdUseCase
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.TaskPriority
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.TaskStatus
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule
import com.cynovio.holmes.presentation.tasklist.event.ActionModeCancelEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskListTriggerActionModeEvent
import com.cynovio.holmes.service.TaskStatusService
import com.cynovio.holmes.util.ColorUtil
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.TypeFaces

import com.google.common.eventbus.Subscribe

import eu.davidea.flipview.FlipView

import java.util.Date

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

/**
 * taskList holds only this section's rows, while totalTaskList holds the rows of every section and
 * is used only to resolve selected ids into tasks.
 */
class TaskListDefaultAdapter(private val title: String,
                             taskList: List<TaskListItemViewModel>,
                             private val taskListTypeRule: TaskListTypeRule,
                             private val context: Context,
                             private val taskScreen: TaskScreen?,
                             private val taskListPresenter: TaskListContract.Presenter,
                             private val totalTaskList: List<TaskListItemViewModel>,
                             private val getAllAttachmentByTaskIdUseCase: GetAllAttachmentByTaskIdUseCase,
                             private val useCaseHandler: UseCaseHandler)
    : StatelessSection(R.layout.layout_tasklist_grouping_header, R.layout.layout_tasklist_item) {

    /**
     * Copied into a new mutable list so that removeTask can drop rows without touching the list
     * the caller passed in.
     */
    private val taskList: MutableList<TaskListItemViewModel> = taskList.toMutableList()

    /**
     * Starts expanded. A header tap toggles it, and getContentItemsTotal reports zero rows while
     * it is false.
     */
    private var expanded = true

    /**
     * Picks the date format by comparing the section title with localized group names. For
     * example, a title equal to task_group_last_week gets DAY_OF_MONTH_FORMAT, "today" gets
     * 24-hour time, and any other group gets month and day. A null date shows as empty text.
     */
    private fun getDisplaySortDate(sortDate: Date?)
            = when {
        sortDate == null -> ""

        title == context.getString(R.string.task_group_today) -> {
            DateTimeUtil.TIME_FORMAT_UTC_24H.format(sortDate)
        }

        title == context.getString(R.string.task_group_earlier_this_week)
        || title == context.getString(R.string.task_group_last_week)
        || title == context.getString(R.string.task_group_later_this_week)
        || title == context.getString(R.string.task_group_next_week) -> DateTimeUtil.DAY_OF_MONTH_FORMAT.format(sortDate)

        else -> DateTimeUtil.MONTH_AND_DAY_FORMAT.format(sortDate)
    }

    val isEmpty : Boolean
        get() = taskList.isEmpty()

    /**
     * Resolves the presenter's selected mobile ids against the tasks of every section, so an
     * action covers the whole selection. Ids that match no task in totalTaskList are dropped.
     */
    private val selectedTaskList: List<TaskListItemViewModel>
        get() = totalTaskList.filter { taskListPresenter.selectedList.contains(it.mobileTaskId) }

    private val taskStatusService = TaskStatusService().useCache()

    /**
     * Returns null when no status has this label, and callers then fall back to gray.
     */
    private fun getTaskStatus(status: String): TaskStatus? {
        return taskStatusService.findByLabel(status)
    }

    /**
     * Starts an asynchronous lookup on every bind. The callback sets the icon on this holder
     * whenever the result arrives.
     */
    private fun handleAttachmentIconVisibility(holder: ViewHolder, taskId: Int) {
        useCaseHandler.execute(getAllAttachmentByTaskIdUseCase,
                UseCaseRequest(taskId),
                AttachmentIconVisibilityCallback(holder))
    }

    /**
     * Packs the selection state into an event and posts it on the shared event bus instead of
     * calling a listener directly.
     */
    private fun postTaskListTriggerActionModeEvent(totalSelected: Int,
                                                   callback: ActionModeCallback?,
                                                   finishMode: Boolean,
                                                   newData: Boolean,
                                                   selectAll: Boolean) {
        val postEvent = TaskListTriggerActionModeEvent(totalSelected, callback, finishMode, newData, selectAll)

        EventBusFactory.instance.eventBus.post(postEvent)
    }

    /**
     * Removes every row with this id, so duplicates go too, and does nothing if none matches.
     * Nothing here notifies the RecyclerView, so the caller must refresh the list.
     */
    fun removeTask(mobileTaskId: Int) {
        taskList.removeAll { it.mobileTaskId == mobileTaskId }
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ViewHolder(view, context)
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    /**
     * A tap on the header flips the expanded flag and swaps the chevron. It then asks the
     * presenter to refresh the UI so the section's row count is read again.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as HeaderViewHolder?

        headerHolder?.tvTitle?.text = title
        headerHolder?.rootView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                expanded = !expanded
                headerHolder.imgArrow.setImageResource(if (expanded) R.drawable.ic_chevron_up_grey600_36dp else R.drawable.ic_chevron_down_grey600_36dp)
                taskListPresenter.updateStaleUI()
            }
        })
    }

    /**
     * While the section is collapsed it reports zero content rows, so only the header is shown.
     */
    override fun getContentItemsTotal(): Int {
        return if (expanded) taskList.size else 0
    }

    /**
     * Holders are recycled, so each bind resets the enabled state, text colors, selection look and
     * icons from the task.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        val task = taskList[position]
        viewHolder.task = task

        // Tap and long-press listeners are attached only when the list type allows item clicks.
        if (taskListTypeRule.isListItemClickEnabled) {
            viewHolder.touch_area.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // While any task is selected, a tap toggles this row's selection through its
                    // avatar instead of opening the task.
                    if (taskListPresenter.selectedList.size > 0) {
                        viewHolder.flipViewAvatar.performClick()
                    } else {
                        if (taskScreen != null) {
                            // A non-blank group color string must be parseable by
                            // Color.parseColor, for example "#3366CC", or it throws
                            // IllegalArgumentException. A blank or null string uses a color
                            // derived from the service group instead.
                            val customColor = if (!task.serviceGroupBackgroundColor.isNullOrBlank())
                                Color.parseColor(task.serviceGroupBackgroundColor)
                            else ColorUtil.getColorBySeed(task.serviceGroup)
                            taskListPresenter.onTaskOpened(task.mobileTaskId, task.taskNumber, customColor)
                        } else {
                            Logger.e(TAG, "Cannot load task ${task.taskNumber}. Task screen is null.")
                        }
                    }
                }
            })

            viewHolder.touch_area.setOnLongClickListener(TaskListLongClickListener(viewHolder))
        }

        // Stub rows are disabled and grayed out. Other rows get back the default colors captured
        // when the holders were created.
        if (task.isStub) {
            viewHolder.touch_area.isEnabled = false
            viewHolder.taskNumber.setTextColor(Color.GRAY)
            viewHolder.displayText.setTextColor(Color.GRAY)
        } else {
            viewHolder.touch_area.isEnabled = true
            viewHolder.taskNumber.setTextColor(taskNumberColor)
            viewHolder.displayText.setTextColor(taskIdentifierColor)
        }

        // The selection look comes from the presenter's id list, so a recycled holder shows the
        // state of the task it is now bound to.
        if (taskListPresenter.selectedList.contains(task.mobileTaskId)) {
            viewHolder.flipViewAvatar.flipSilently(true)
            viewHolder.touch_area.setBackgroundColor(ActivityUtils.getColor(context, R.color.theme_primary_light))
        } else {
            viewHolder.flipViewAvatar.flipSilently(false)
            viewHolder.touch_area.setBackgroundColor(ActivityUtils.getColor(context, R.color.list_background_normal))
        }

        // Each icon tracks one field. An invalid task shows the missing-field icon, a dispatch
        // date shows the scheduled icon, and only the high-priority int value shows the priority
        // icon.
        viewHolder.missingFieldIcon.setVisibility(if (task.isValid) View.GONE else View.VISIBLE)
        viewHolder.taskScheduledIcon.setVisibility(if (task.dispatchDate != null) View.VISIBLE else View.GONE)
        viewHolder.highPriorityIcon.setVisibility(if (task.priority == TaskPriority.HighPriority.intValue) View.VISIBLE else View.GONE)
        viewHolder.mapMarkerIcon.setVisibility(if (task.hasDispatchAddress) View.VISIBLE else View.GONE)

        // Handle attachment icon
        handleAttachmentIconVisibility(viewHolder, task.mobileTaskId)

        initTaskInfo(viewHolder, task)
    }

    /**
     * Fills the avatar, number, date, text and status badge of a bound row.
     */
    private fun initTaskInfo(holder: ViewHolder, task: TaskListItemViewModel) {
        // Init avatar
        val prefixLength = if (task.taskNumberPrefix.length > 1) 2 else 1
        // Takes the first two characters of the prefix, or one if the prefix has only one. For
        // example, "inv" becomes "IN" and "x" becomes "X". An empty prefix makes substring throw.
        val avatarPrefix = task.taskNumberPrefix.substring(0, prefixLength)
        val customColor = if (!task.serviceGroupBackgroundColor.isNullOrBlank())
            Color.parseColor(task.serviceGroupBackgroundColor)
        else ColorUtil.getColorBySeed(task.serviceGroup)

        holder.avatarTextView.text = avatarPrefix.toUpperCase()
        holder.avatarTextView.setTextColor(ActivityUtils.getColor(context, R.color.list_text_avatar))
        holder.flipViewAvatar.setChildBackgroundColor(0, customColor)
        holder.flipViewAvatar.setChildBackgroundColor(1, customColor)
        holder.taskNumber.text = task.taskNumber
        holder.sortDate.text = getDisplaySortDate(task.sortDate)
        val displayText = task.displayText
        holder.displayText.text = displayText
        // A null or empty display text hides the line entirely.
        val emptyText = displayText == null || displayText.isEmpty()
        holder.displayText.visibility = if (emptyText) View.GONE else View.VISIBLE

        val status = task.taskStatus
        val taskStatus = getTaskStatus(status)
        holder.taskStatus.text = status
        // The status text color comes from the matching status record, or gray when there is no
        // record or it has no color.
        holder.taskStatus.setTextColor(if (taskStatus?.color == null) Color.GRAY else Color.parseColor(taskStatus.color))

        // Only hides the badge. The rule is fixed for the adapter, so no row ever needs to show it
        // again.
        if (!taskListTypeRule.isStatusBadgeVisible) {
            holder.taskStatus.visibility = View.GONE
        }

        if (!taskListTypeRule.isFlipImageEnabled) {
            holder.flipViewAvatar.isEnabled = false
        }

        if (task.isPendingSubmit) {
            holder.progressIcon.visibility = View.VISIBLE
        } else {
            holder.progressIcon.visibility = View.GONE
        }

        // The badge view's background must be a GradientDrawable, or this cast throws. The badge
        // is tinted with a translucent form of the status color.
        val badge = holder.taskStatus?.background as GradientDrawable
        badge.setColor(ColorUtil.applyColorTransparency(if (taskStatus?.color == null) Color.GRAY else Color.parseColor(taskStatus.color)))
    }

    /**
     * Looks up every row view once, sets icon fonts, and keeps the holder subscribed to cancel
     * events while its view is attached.
     */
    inner class ViewHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set on each bind. Listeners read it, and it stays null until the first bind.
         */
        internal var task: TaskListItemViewModel? = null
        internal var touch_area: LinearLayout = itemView.findViewById(R.id.layout_tasklist_item_touch_area)
        internal var flipViewAvatar: FlipView = itemView.findViewById(R.id.flip_view_avatar)
        internal var avatarTextView: TextView = itemView.findViewById(R.id.txt_tasklist_item_avatar)
        internal var taskNumber: TextView = itemView.findViewById(R.id.txt_tasklist_task_number)
        internal var sortDate: TextView = itemView.findViewById(R.id.txt_tasklist_task_date_assigned)
        internal var displayText: TextView = itemView.findViewById(R.id.txt_tasklist_task_display_text)
        internal var taskStatus: TextView = itemView.findViewById(R.id.task_task_status_badge)
        internal var progressIcon: ProgressBar = itemView.findViewById(R.id.progress_bar_tasklist)
        internal var missingFieldIcon: TextView = itemView.findViewById(R.id.txt_all_taskMissingFieldIcon)
        internal var taskScheduledIcon: TextView = itemView.findViewById(R.id.txt_all_taskScheduledIcon)
        internal var highPriorityIcon: TextView = itemView.findViewById(R.id.txt_all_taskPriorityIcon)
        internal var mapMarkerIcon: TextView = itemView.findViewById(R.id.map_marker_icon)
        internal var attachmentIcon: TextView = itemView.findViewById(R.id.task_attachment_indicator)

        init {
            missingFieldIcon.typeface = TypeFaces.getFontAwesome(context)
            taskScheduledIcon.typeface = TypeFaces.getFontAwesome(context)
            highPriorityIcon.typeface = TypeFaces.getFontAwesome(context)
            mapMarkerIcon.typeface = TypeFaces.getFontAwesome(context)
            attachmentIcon.typeface = TypeFaces.getFontAwesome(context)

            // Captures the layout's default text colors into companion fields that all adapters
            // share. Stub rows are later reset to these values.
            taskIdentifierColor = displayText.currentTextColor
            taskNumberColor = taskNumber.currentTextColor

            // Subscribe to event in order to reset FlipView.
            EventBusFactory.instance.eventBus.register(this)
            // Registers the holder when the view is attached and unregisters it when detached, so
            // only attached rows react to cancel events.
            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    EventBusFactory.instance.eventBus.register(this@ViewHolder)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    EventBusFactory.instance.eventBus.unregister(this@ViewHolder)
                }
            })

            // Custom listeners of FlipView.
            val callback = ActionModeCallback()
            // Each holder gets its own ActionModeCallback, and the presenter receives it on every
            // check or uncheck.
            flipViewAvatar.setOnFlippingListener(TaskListFlippingListener(this, callback, context))
        }

        /**
         * Runs in every registered holder on a cancel event. It clears the presenter's shared
         * selection and flips the avatar to its front side with zero duration.
         */
        @Subscribe
        fun handleCancelActionMode(event: ActionModeCancelEvent) {
            taskListPresenter.selectedList.clear()
            flipViewAvatar.flip(0, 0L)
        }
    }

    /** A long press selects or unselects the task, as a tap on its avatar does. */
    inner class TaskListLongClickListener(private val holder: ViewHolder) : View.OnLongClickListener {
        /**
         * Returns the result of performClick as the long-press consumed flag.
         */
        override fun onLongClick(v: View): Boolean = holder.flipViewAvatar.performClick()
    }

    /** The flipped avatar marks the task selected; the presenter starts or updates the action mode. */
    inner class TaskListFlippingListener(private val holder: ViewHolder, private val callback: ActionModeCallback,
                                         private val context: Context) : FlipView.OnFlippingListener {
        /**
         * A holder with no bound task ignores flips.
         */
        override fun onFlipped(flipView: FlipView, checked: Boolean) {
            val task = holder.task ?: return
            if (checked) {
                holder.touch_area.setBackgroundColor(ActivityUtils.getColor(context, R.color.theme_primary_light))
                taskListPresenter.onCheckedTask(task, callback, false)
            } else {
                holder.touch_area.setBackgroundColor(ActivityUtils.getColor(context, R.color.list_background_normal))
                taskListPresenter.onUncheckedTask(task, callback, false)
            }
        }
    }

    /** Shows the attachment icon when the task has attachments. */
    inner class AttachmentIconVisibilityCallback(private val holder: ViewHolder) : UseCaseCallback<UseCaseResponse<List<TaskAttachment>>> {
        /**
         * A null response or an empty attachment list hides the icon.
         */
        override fun onSuccess(response: UseCaseResponse<List<TaskAttachment>>?) {
            holder.attachmentIcon.visibility = if (response?.responseValue.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        /**
         * A failed lookup hides the icon rather than leaving the previous row's state.
         */
        override fun onFailure(e: Exception) {
            holder.attachmentIcon.visibility = View.GONE
        }
    }

    /**
     * The header [android.support.v7.widget.RecyclerView.ViewHolder] used by this adapter.
     */
    inner class HeaderViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val tvTitle: TextView = rootView.findViewById(R.id.tvTitle)
        val imgArrow: ImageView = rootView.findViewById(R.id.imgArrow)
    }

    /**
     * Builds the contextual menu for the current selection and routes its clicks to the presenter.
     */
    inner class ActionModeCallback : ActionMode.Callback {
        private var actionMode: ActionMode? = null
        /**
         * Holds the supported actions. Each action's index in this list is also its menu item id.
         */
        internal var actions: List<Action>? = null

        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            return true
        }

        /**
         * Runs whenever the action mode is prepared, so the menu follows the status of the current
         * selection.
         */
        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            this.actionMode = actionMode

            // The cancel item appears only when a task screen exists and allows task creation. Its
            // id is ACTION_CANCEL_APP.
            if (taskScreen != null && taskScreen.isAllowedToCreateTask) {
                val actionCancel = context.resources.getString(R.string.action_cancel_task)
                menu.add(Menu.NONE, ACTION_CANCEL_APP, Menu.NONE, actionCancel)
            }

            val selectedStatus = taskListPresenter.selectedStatus
            // With no task screen the actions are null and no action items are added.
            actions = taskScreen?.getSupportedAction(selectedStatus)

            if (actions != null) {
                for (i in actions!!.indices) {
                    val action = actions!![i]
                    // Skips ids that are already in the menu so repeated prepares do not duplicate
                    // action items.
                    if (menu.findItem(i) == null) {
                        menu.add(Menu.NONE, i, Menu.NONE, action.label)
                    }
                }
            }

            val menuInflater = actionMode.menuInflater
            // Items from the task_selected_menu resource are added after the dynamic ones.
            menuInflater?.inflate(R.menu.task_selected_menu, menu)

            return true
        }

        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            // Takes the selection once so the event and the presenter call see the same list.
            val selectedTaskList = selectedTaskList
            // Compares this section's row count with the total number of selected ids. For
            // example, 3 rows and 3 selected ids give true.
            val selectAll = taskList.size == taskListPresenter.selectedList.size

            // Posts an event with finishMode set and no callback before handing the selection to
            // the presenter.
            postTaskListTriggerActionModeEvent(selectedTaskList.size, null, true, false, false)

            if (menuItem.itemId == ACTION_CANCEL_APP) {
                taskListPresenter.actionCancelClicked(selectedTaskList, selectAll)
            } else {
                // getOrNull turns any id outside the action indices, such as items from the menu
                // resource, into null, and such clicks do nothing.
                val action = actions?.getOrNull(menuItem.itemId)
                if (action != null) {
                    taskListPresenter.actionItemClicked(action, selectedTaskList, selectAll)
                }
            }

            return true
        }

        /**
         * Ending the action mode posts a cancel event, which every registered holder handles by
         * clearing the selection and resetting its avatar.
         */
        override fun onDestroyActionMode(actionMode: ActionMode) {
            EventBusFactory.instance.eventBus.post(object : ActionModeCancelEvent {})
        }
    }

    companion object {
        /**
         * Companion fields, so these default colors are shared by every adapter instance and are
         * overwritten by the last holder created.
         */
        private var taskNumberColor: Int = 0
        private var taskIdentifierColor: Int = 0
        private val ACTION_CANCEL_APP = -1 // Must be negative so it does not conflict with action list.

        /**
         * Tag used for this adapter's log messages.
         */
        val TAG = TaskListDefaultAdapter::class.java.name
    }
}
