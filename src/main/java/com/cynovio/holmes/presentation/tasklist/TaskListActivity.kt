/*
 * Hosts the task list fragment and a presenter that drives it, wiring in use cases from
 * InjectionCore, and acts as that presenter's navigator and service manager. Intent extras pick
 * the task screen id, the list type and whether the list was opened from a notification. Sync
 * broadcasts reach the presenter only between onResume and onPause. The options menu is rebuilt
 * from the status filters the presenter sets, and sort and status picks are sent back to it.
 */
package com.cynovio.holmes.presentation.tasklist

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.presentation.DrawerDelegate
import com.cynovio.holmes.presentation.search.SearchActivity
import com.cynovio.holmes.presentation.servicetype.ServiceTypeActivity
import com.cynovio.holmes.presentation.taskdetail.TaskDetailActivity
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.service.intent.TaskSyncUtil
import com.cynovio.holmes.service.intent.TaskUploadService
import com.cynovio.holmes.util.DrawerUtil
import com.cynovio.holmes.util.InjectionCore

/**
 * The main screen: the task list of one task screen (or of the list type in the intent) inside the
 * navigation drawer.
 */
open class TaskListActivity : BaseActivity(), TaskListContract.Navigator, TaskListContract.ServiceManager {

    /** The drawer item marked as current: the task screen's item, or Home. */
    open var selectedMenu: Int = DrawerUtil.HOME_ID

    /**
     * This is null until onCreate builds it; every call goes through ?. so any earlier call does
     * nothing.
     */
    protected var presenter: TaskListContract.Presenter? = null
    private var drawerDelegate: DrawerDelegate? = null
    /**
     * These are the statuses offered in the options menu, and the presenter replaces them through
     * setStatusFilters.
     */
    private var statusFilters: Set<String> = HashSet()

    /** Reloads the list with the change type of a task sync (a download completed, a task unassigned...). */
    private val taskSyncStatusBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            presenter?.reloadTaskList(TaskSyncUtil.getChangeType(intent))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sessionValuesDataSource = SessionLocalDataSource.getInstance(applicationContext)
        intent.getStringExtra(EXTRA_TASK_SCREEN_ID)?.let {
            // The intent's task screen id becomes the session's current task screen.
            sessionValuesDataSource.taskScreenId = it
            // A selectedMenu is replaced only while it is still at Home: "12" marks drawer item
            // 12, and a non-numeric id leaves Home.
            if (selectedMenu == DrawerUtil.HOME_ID) it.toIntOrNull()?.let { id -> selectedMenu = id }
        }

        drawerDelegate = DrawerDelegate(
                InjectionCore.provideUseCaseHandler(),
                InjectionCore.provideAllTaskScreenUseCase(),
                InjectionCore.provideGetAllUnreadMessageUseCase(this),
                InjectionCore.provideGetAllWebViewUseCase(),
                InjectionCore.provideAttachTaskCountToTaskScreenUseCase(this),
                sessionValuesDataSource)
        drawerDelegate?.initializeDrawer(this, R.id.toolbar_task_list, R.layout.activity_task_list, selectedMenu)

        // After a recreation the fragment manager already holds the fragment, so it is reused; a
        // new one is added only when none is found.
        val fragment = supportFragmentManager.findFragmentById(R.id.task_list_container) as TaskListFragment?
                ?: TaskListFragment.createFragment().also {
                    ActivityUtils.addFragmentToActivity(supportFragmentManager, it, R.id.task_list_container)
                }

        // The activity itself is passed three times and the fragment once; the list type defaults
        // to TASK_LIST's value and the notification flag to false.
        presenter = TaskListPresenter(this, fragment, this, this,
                InjectionCore.provideUseCaseHandler(),
                InjectionCore.provideGetAllActiveTaskBySearchQuery(this),
                InjectionCore.provideAllActiveTaskUseCase(this),
                InjectionCore.provideAllTaskScreenUseCase(),
                InjectionCore.provideAllActiveTaskByServiceGroupUseCase(this),
                InjectionCore.provideAllPendingSubmitTaskUseCase(this),
                InjectionCore.provideLoadTaskListUseCase(this),
                InjectionCore.provideTaskDeleteUseCase(this),
                InjectionCore.provideDeviceEventMonitoringUseCase(),
                InjectionCore.provideExecuteTaskActionUseCase(this),
                InjectionCore.provideSyncTaskUseCase(),
                InjectionCore.provideGetAllHistoryTaskUseCase(),
                InjectionCore.provideUndoActionUseCase(this),
                InjectionCore.provideGetAllTaskWithPendingUpdateUseCase(this),
                SettingsLocalDataSource.instance,
                sessionValuesDataSource,
                InjectionCore.provideEventBus(),
                intent.getStringExtra(EXTRA_SCREEN_TYPE) ?: TaskListTypeRule.TASK_LIST.value,
                intent.getBooleanExtra(EXTRA_IS_NOTIFICATION_TASK, false),
                InjectionCore.provideAddRemarksUseCase(),
                InjectionCore.provideGetAllNotificationUseCase(this),
                InjectionCore.provideMarkAllDownloadErrorAsReadUseCase(this))
    }

    override fun onResume() {
        super.onResume()
        // Task counts in the drawer are refreshed on each resume.
        drawerDelegate?.attachTaskCountToTaskScreen(this)
        // The receiver is registered on every resume and unregistered in onPause, so list reloads
        // from sync broadcasts happen only while the screen is in front.
        registerAppReceiver(taskSyncStatusBroadcastReceiver, TaskSyncUtil.createTaskSyncStatusIntentFilter())
    }

    override fun onPause() {
        super.onPause()
        try {
            // Any exception is swallowed, such as the IllegalArgumentException thrown when the
            // receiver is not registered.
            unregisterReceiver(taskSyncStatusBroadcastReceiver)
        } catch (_: Exception) {
        }
    }

    override fun onStop() {
        super.onStop()
        // The presenter is stopped whenever the activity stops.
        presenter?.stop()
    }

    /** Search, the sort fields and the statuses of the listed tasks (and NONE), to filter the list by. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menu.findItem(R.id.action_search).isVisible = true
        TaskListSortField.values().forEach {
            // Each sort field's item id is SORT_MENU_ID plus its value, so value 2 gives 102, and
            // its title is the string resource named by resId.
            menu.add(Menu.NONE, SORT_MENU_ID + it.value, Menu.NONE, resources.getIdentifier(it.resId, "string", packageName))
        }
        // Status items are added by title only, so their item id is Menu.NONE.
        statusFilters.forEach { menu.add(it) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Search opens SearchActivity and the click is consumed.
        if (item.itemId == R.id.action_search) return true.also { startActivity(SearchActivity.getDefaultIntent(this)) }
        // The clicked id is mapped back to its sort field; the list is reloaded with that field
        // and the filter is reloaded.
        TaskListSortField.values().find { SORT_MENU_ID + it.value == item.itemId }?.let {
            presenter?.reloadTaskList(sortField = it)
            presenter?.loadFilter(false)
            return true
        }
        val status = item.title?.toString()
        // Only an item with id Menu.NONE whose title is a listed status counts as a status filter;
        // anything else goes to the base class.
        if (item.itemId != Menu.NONE || status !in statusFilters) return super.onOptionsItemSelected(item)
        // status is non-null here because a null title is never in a set of non-null strings.
        presenter?.setSelectedStatusFilter(status!!)
        presenter?.loadFilter(false)
        return true
    }

    override fun onBackPressed() {
        val drawer = DrawerUtil.findDrawerLayout(this)
        // Back closes an open drawer first; otherwise the presenter decides what back does on this
        // root screen.
        if (drawer.isDrawerOpen(android.support.v4.view.GravityCompat.START)) {
            drawer.closeDrawer(android.support.v4.view.GravityCompat.START)
        } else {
            presenter?.handleOnBackPressOnRootScreen()
        }
    }

    override fun showTaskDetailScreen(taskId: Int, source: String, index: Int, showFormScreen: Boolean) {
        // The detail screen's result comes back in onActivityResult.
        TaskDetailActivity.startActivityForResultFrom(this, taskId, source, isArchived = showFormScreen)
    }

    /** The task screen's result: the presenter drops the closed task's row or reloads, and offers undo for an online-only action. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without data are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            presenter?.onTaskClosed(TaskDetailActivity.getTaskIdFrom(data), TaskDetailActivity.getUpdateFrom(data),
                    TaskDetailActivity.getActionLabelFrom(data))
        }
    }

    override fun finishActivity() {
        finish()
    }

    override fun hideTaskList(hide: Boolean) {
        // Nothing happens when the container is absent from the layout.
        findViewById<View>(R.id.task_list_container)?.visibility = if (hide) View.GONE else View.VISIBLE
    }

    override fun refreshMenu() {
        // This rebuilds the options menu, so onCreateOptionsMenu shows the current statusFilters.
        invalidateOptionsMenu()
    }

    override fun getStatusFilters(): Set<String> = statusFilters

    override fun setStatusFilters(statusFilters: Set<String>) {
        // The menu keeps the old statuses until refreshMenu is called.
        this.statusFilters = statusFilters
    }

    override fun showServiceTypeListScreen() {
        startActivity(ServiceTypeActivity.getDefaultIntent(this))
    }

    override fun startTaskDownload(startSync: Boolean?) {
        TaskDownloadService.startService(this, startSync)
    }

    override fun startBackgroundTaskUpload(displayProgress: Boolean) {
        TaskUploadService.startService(this, displayProgress)
    }

    companion object {
        const val EXTRA_SCREEN_TYPE = "com.cynovio.holmes.EXTRA_SCREEN_TYPE"
        const val EXTRA_TASK_SCREEN_ID = "com.cynovio.holmes.EXTRA_TASK_SCREEN_ID"
        const val EXTRA_IS_NOTIFICATION_TASK = "com.cynovio.holmes.EXTRA_IS_NOTIFICATION_TASK"
        /**
         * This is the base of the sort items' ids, which onOptionsItemSelected matches back to
         * their fields.
         */
        const val SORT_MENU_ID = 100

        fun getDefaultIntent(context: Context): Intent = Intent(context, TaskListActivity::class.java)

        fun getIntent(context: Context, taskScreen: TaskScreen): Intent =
                getDefaultIntent(context).putExtra(EXTRA_TASK_SCREEN_ID, taskScreen.id)

        fun startActivityFrom(context: Context) {
            // With no extras, the list type is TASK_LIST and the drawer marks Home.
            context.startActivity(getDefaultIntent(context))
        }
    }
}
