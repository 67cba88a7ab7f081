/*
 * Declares the MVP contract for the task list screen as four nested interfaces, with no behaviour
 * of their own. The Presenter receives list, selection, filter, sort, undo and logout events. The
 * View, typed as BaseView<Presenter>, exposes the progress, dialog, message and list-update calls
 * a presenter can make. The Navigator covers screen changes and status-filter storage, and the
 * ServiceManager starts task download and upload. Apart from empty default bodies on two Navigator
 * methods, only signatures and default arguments are fixed here.
 */
package com.cynovio.holmes.presentation.tasklist

import android.content.Context

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.TaskListSortType
import com.cynovio.holmes.model.TaskValidationResult
import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.presentation.taskdetail.model.TaskDetailUpdate
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule
import com.cynovio.holmes.service.intent.TaskSyncChangeType

import android.support.v7.view.ActionMode

interface TaskListContract {

    interface Presenter : BasePresenter {

        fun loadTaskList()

        fun checkDownloadErrorNotification()

        fun getLastSelectedSortField(): TaskListSortField

        val lastSelectedSortType: TaskListSortType

        /**
         * The setter accepts null, but getLastSelectedStatusFilter returns a non-null String, so
         * an implementation has to map a null input to some string.
         */
        fun setLastSelectedFilter(statusFilter: String?)

        fun getLastSelectedStatusFilter(): String

        fun setSelectedStatusFilter(statusFilter: String)

        val selectedStatus: String?

        var selectedList: MutableList<Int>

        fun setLastSearchQuery(query: String?)

        val activeTaskScreen: TaskScreen?

        fun loadFilter(serviceGroups: Boolean?)

        fun handleOnBackPressOnRootScreen()

        /**
         * The performAllTaskAction flag travels with the item list in five presenter methods: this
         * one, actionCancelClicked, onSelectedTaskAction, onCheckedTask and onUncheckedTask.
         */
        fun actionItemClicked(
            action: Action,
            items: List<TaskListItemViewModel>,
            performAllTaskAction: Boolean
        )

        fun actionCancelClicked(
            items: List<TaskListItemViewModel>,
            performAllTaskAction: Boolean
        )

        fun deleteTask(items: List<TaskListItemViewModel>)

        fun startTaskUpload(displayProgress: Boolean)

        fun onCreateFabBtnClick()

        /**
         * Both taskDetailUpdate and message are nullable, so a caller may close a task without
         * passing either.
         */
        fun onTaskClosed(taskId: Int, taskDetailUpdate: TaskDetailUpdate?, message: String?)

        fun handleUndoAction(taskIds: List<Int>, message: String)

        fun handleUndoTaskSave(task: Task)

        fun onTaskOpened(taskId: Int, message: String, index: Int)

        /**
         * The Context and ServiceTypeDataSource are passed in on each call rather than being part
         * of the presenter contract.
         */
        fun onSelectedTaskAction(
            context: Context,
            items: List<TaskListItemViewModel>,
            performAllTaskAction: Boolean,
            taskScreen: TaskScreen,
            action: Action,
            serviceTypeDataSource: ServiceTypeDataSource
        )

        fun handleUnassignedTask(unassignedTaskMessage: String)

        /**
         * The viewHolder parameter is typed as the v7 support ActionMode.Callback, not a list view
         * holder, in this method and in onUncheckedTask.
         */
        fun onCheckedTask(
            taskListItem: TaskListItemViewModel,
            viewHolder: ActionMode.Callback,
            performAllTaskAction: Boolean
        )

        fun onUncheckedTask(
            taskListItem: TaskListItemViewModel,
            viewHolder: ActionMode.Callback,
            performAllTaskAction: Boolean
        )

        fun updateTaskRemark(taskIds: List<Int>, remark: String)

        fun updateStaleUI()

        fun onLogout(event: LogoutEvent.Trigger)

        fun onCheckedServiceGroupFilter(serviceGroup: ServiceGroup)

        fun onUncheckedServiceGroupFilter()

        fun reloadTask(taskId: Int)

        fun reloadTaskList(
            changeType: TaskSyncChangeType? = null,
            sortField: TaskListSortField? = null
        )

    }

    interface View : BaseView<Presenter> {
        fun showActionProgress(isActive: Boolean)
        fun showLoadProgress(isActive: Boolean)
        fun cancelAction()
        fun showCreateFabBtn(isVisible: Boolean)
        fun showValidationAlertDialog(
            action: Action,
            validationResult: TaskValidationResult,
            taskScreen: TaskScreen
        )

        fun updateEmptyViewVisibility(visible: Boolean)
        fun showUnassignedTaskMessage(message: String)

        fun showActions()
        fun resetActionMode()

        /**
         * One overload takes the whole mutable item list together with a TaskListSortField; the
         * overload below takes a single item.
         */
        fun updateView(
            taskItems: MutableList<TaskListItemViewModel>, taskListSortField: TaskListSortField
        )

        fun updateView(taskListItem: TaskListItemViewModel)
        fun setTitle(title: String)
        fun setTaskListTypeRule(taskListTypeRule: TaskListTypeRule)
        fun showNoNetworkConnectionMessage(visible: Boolean)
        fun showSessionTimedOutMessage(visible: Boolean)
        fun showUndoMessage(message: String?, taskIds: List<Int>)
        fun taskRemoved(taskId: Int)

        /**
         * The confirm action is handed over as a Runnable, so the dialog itself decides when to
         * run it.
         */
        fun showLogoutDialog(visible: Boolean, onConfirm: Runnable)
        fun showServiceGroupFilterDropDown(isShow: Boolean)
        /**
         * The same method name also appears on Presenter, so a stale-UI refresh can be requested
         * on either side.
         */
        fun updateStaleUI()
        fun hideApplication()
    }

    /**
     * showSettingsScreen and refreshMenu have empty default bodies, so an implementer may leave
     * them out and they then do nothing. Status filters are stored as a Set<String>, so duplicate
     * names collapse.
     */
    interface Navigator {
        /**
         * showFormScreen defaults to false, so a three-argument call opens the detail screen
         * without that flag.
         */
        fun showTaskDetailScreen(
            taskId: Int,
            source: String,
            index: Int,
            showFormScreen: Boolean = false
        )

        fun finishActivity()
        fun hideTaskList(hide: Boolean)
        fun showSettingsScreen() {}
        fun refreshMenu() {}


        fun getStatusFilters(): Set<String>
        fun setStatusFilters(statusFilters: Set<String>)

        fun showServiceTypeListScreen()
    }

    interface ServiceManager {
        /**
         * startSync is a nullable Boolean that defaults to true, so callers can also pass null
         * explicitly. Likewise, displayProgress defaults to true when it is omitted.
         */
        fun startTaskDownload(startSync: Boolean? = true)
        fun startBackgroundTaskUpload(displayProgress: Boolean = true)

    }
}
