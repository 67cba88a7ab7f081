/*
 * Shows the task list as a fragment that a presenter drives through the TaskListContract.View
 * calls, and that also reacts to events delivered to its @Subscribe methods. The presenter asks
 * for data with loadTaskList and answers through updateView. updateView splits the tasks into a
 * high-priority section and day sections built with GroupByDateUtility. Each section is a
 * TaskListDefaultAdapter held by one SectionedRecyclerViewAdapter. Selection events start or end a
 * support ActionMode and refresh the count text built from taskCount and selectedTasksCount, while
 * task actions go from a request event through showActionProgress(true) to the presenter and
 * return as success events that hide the progress and reload. taskListTypeRule should be set
 * before onCreateView, which reads it for the filter drop-down and pull-to-refresh, and most View
 * methods return early when the fragment is not added.
 */
package com.cynovio.holmes.presentation.tasklist

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.commons.util.collection.GroupByDateUtility
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.commons.util.function.Consumer
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.usecase.form.ValidateFormFieldsUseCase
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.load.LoadTaskUseCase
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.TaskListSortType
import com.cynovio.holmes.model.TaskPriority
import com.cynovio.holmes.model.TaskValidationResult
import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.BaseFragment
import com.cynovio.holmes.presentation.NewTaskCreatedEvent
import com.cynovio.holmes.presentation.TaskChangedEvent
import com.cynovio.holmes.presentation.TaskSavedEvent
import com.cynovio.holmes.presentation.nav.DividerItemDecoration
import com.cynovio.holmes.presentation.tasklist.domain.TaskListFiltersViewModel
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule
import com.cynovio.holmes.presentation.tasklist.event.ActionModeCancelEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskActionMandatoryCheckRequestSuccessEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskActionRequestEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskActionRequestSuccessEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskActionWithoutMandatoryCheckRequestEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskListCancelRequestEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskListTriggerActionModeEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskRemarkUpdateEvent
import com.cynovio.holmes.service.ServiceTypeService
import com.cynovio.holmes.service.TaskDeleteService
import com.cynovio.holmes.service.TaskSearchService
import com.cynovio.holmes.service.TaskService
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.ToastManager
import com.cynovio.holmes.util.showMessageDialog
import com.github.clans.fab.FloatingActionButton
import com.google.common.eventbus.Subscribe

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import java.text.MessageFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import org.apache.commons.lang3.time.DateUtils

class TaskListFragment : BaseFragment(), TaskListContract.View {

    /**
     * Set through setTaskListTypeRule. Under the SEARCH rule pull-to-refresh stays off, and
     * isFilterIconVisible decides whether the service group drop-down is shown. createTaskSections
     * passes it to every section adapter with a non-null assertion.
     */
    private var taskListTypeRule: TaskListTypeRule? = null

    /**
     * Copied from the presenter's activeTaskScreen in showActions; the event handlers below read
     * presenter?.activeTaskScreen directly each time.
     */
    private var taskScreen: TaskScreen? = null

    /**
     * Kept across onCreateView calls so the layout is inflated only once; onCreateView compares it
     * with null to tell a fresh view from a reused one.
     */
    private var rootView: View? = null

    /**
     * Total number of tasks from the last list updateView, high-priority ones included; zero or
     * less hides the count text in showTasksCount.
     */
    private var taskCount: Int = 0
    /**
     * Number of selected rows from the latest TaskListTriggerActionModeEvent; above zero switches
     * the count text to the "out of" form.
     */
    private var selectedTasksCount: Int = 0

    /**
     * The RecyclerView that contains the task records. This view does contain items that are
     * grouped together in sections.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Faded in and out by showActionProgress, always in opposite step with recyclerView.
     */
    private var progressView: View? = null
    /**
     * Its click goes to presenter.onCreateFabBtnClick; showCreateFabBtn switches it between
     * VISIBLE and GONE.
     */
    private var fabBtn: FloatingActionButton? = null

    /**
     * A fresh adapter is set on every onCreateView and emptied on every list updateView. Its
     * sectionsMap keys are the section titles, which taskRemoved uses to drop empty sections.
     * Because it is lateinit, it must not be read before the first onCreateView.
     */
    private lateinit var sectionAdapter: SectionedRecyclerViewAdapter

    private var taskListFilterSpinner: Spinner? = null
    private var swipeContainer: SwipeRefreshLayout? = null
    private var taskListEmptyView: View? = null
    private var taskListEmptyImgView: ImageView? = null
    /**
     * Shows the confirmation and validation dialogs for task actions; built in onCreate from the
     * fragment's context.
     */
    private var taskListActionAlertManager: TaskListActionAlertManager? = null
    /**
     * The support ActionMode started by the first selection event. It is null while no selection
     * mode is active and is cleared again by resetActionMode.
     */
    private var actionMode: ActionMode? = null
    private var taskListTasksCountTxtView: TextView? = null

    /**
     * Service fields that are being used by this view.
     */
    private var taskService: TaskService? = null
    private var taskDeleteService: TaskDeleteService? = null
    private var settingsDataSource: SettingsDataSource? = null
    private var sessionLocalDataSource: SessionValuesDataSource? = null
    private var useCaseHandler: UseCaseHandler? = null
    private var validateFormFieldUseCase: UseCase<UseCaseRequest<ValidateFormFieldsUseCase.Request>, UseCaseResponse<TaskValidationResult>>? = null
    private var taskDeleteUseCase: UseCase<UseCaseRequest<TaskDeleteUseCaseRequest>, UseCaseResponse<TaskDeleteUseCaseResponse>>? = null
    private var taskDataSource: TaskDataSource? = null

    /**
     * Supplied through the contract. Calls on it use ?., so they do nothing while it is null,
     * except in createTaskSections, which asserts it non-null.
     */
    override var presenter: TaskListContract.Presenter? = null

    internal var serviceTypeService: ServiceTypeService? = null

    internal var taskSearchService: TaskSearchService? = null

    /**
     * The View-contract form of handleCancelActionMode; it does nothing once the fragment is no
     * longer added.
     */
    override fun cancelAction() {
        if (!isAdded) return

        showActionProgress(false)
        resetActionMode()
    }

    /**
     * Handles an ActionModeCancelEvent that has been fired by another component by hiding the
     * action progress and resetting the ActionMode.
     *
     * @param event The event that has been fired.
     */
    @Subscribe
    fun handleCancelActionMode(event: ActionModeCancelEvent) {
        showActionProgress(false)
        resetActionMode()
    }

    @Subscribe
    fun handleDeleteTaskEvent(taskChangedEvent: TaskChangedEvent) {
        // Any TaskChangedEvent reloads the whole list through the presenter.
        presenter?.loadTaskList()
    }

    @Subscribe
    fun handleNewTaskCreatedEvent(event: NewTaskCreatedEvent) {
        // Offers an undo snackbar for the task carried by the event.
        showUndoCreateMessage(event.task)
    }

    @Subscribe
    fun handleTaskActionMandatoryCheckRequestSuccess(event: TaskActionMandatoryCheckRequestSuccessEvent) {

        // Reloads the list and hides the action progress before the validation dialog is shown.
        // event.result is asserted non-null below.
        presenter?.loadTaskList()

        showActionProgress(false)

        val taskScreen = presenter?.activeTaskScreen
        val taskListActionAlertManager = this.taskListActionAlertManager

        if (taskScreen != null && taskListActionAlertManager != null) {

            taskListActionAlertManager.displayValidationAlertDialog(event.action, event.result!!, taskScreen)
        }
    }

    @Subscribe
    fun handleTaskActionRequestEvent(event: TaskActionRequestEvent) {

        // The progress overlay is shown before the presenter call. That call is made only when an
        // active task screen exists, and context!! requires the fragment to be attached.
        showActionProgress(true)

        val taskScreen = presenter?.activeTaskScreen

        if (taskScreen != null) {
            presenter?.onSelectedTaskAction(context!!, event.tasks, event.doDisplaySuccessAlert(), taskScreen, event.action, InjectionCore.provideServiceTypeDataSource())
        }
    }

    @Subscribe
    fun handleTaskActionRequestSuccess(event: TaskActionRequestSuccessEvent) {

        // && binds tighter than ||, so the toast shows for an online-only action when there is no
        // network, or when a session source exists and is not logged in online. Example: network
        // up and session source null gives no toast.
        if (event.action.isOnlineOnly &&
                (!HttpUtil.isNetworkAvailable() ||
                        sessionLocalDataSource != null && !sessionLocalDataSource!!.isLoggedInOnline)) {
            if (context != null) {
                ToastManager.showToast(requireContext(), R.string.toast_warning_sync_offline)
            }
        }

        // displayContent true plays the success sound without a reload; false reloads the list
        // silently. The progress is hidden in both cases.
        if (event.displayContent) {
            if (context != null) {
                AlertManager.playSuccessNotificationSound(requireContext())
            }
        } else {
            presenter?.loadTaskList()
        }

        showActionProgress(false)
    }

    @Subscribe
    fun handleTaskActionWithoutMandatoryCheckRequestEvent(event: TaskActionWithoutMandatoryCheckRequestEvent) {

        val content = AlertManager.Content().apply {
            type = AlertManager.Type.Confirmation
            message = event.action.confirmation
        }

        // With no confirmation text, the action runs at once: a TaskActionRequestEvent is built
        // and handed straight to handleTaskActionRequestEvent instead of being posted. Otherwise a
        // confirmation dialog with the action's message is shown, provided an active task screen
        // and alert manager exist.
        if (event.action.confirmation.isNullOrEmpty()) {
            val taskActionRequestEvent = TaskActionRequestEvent(event.tasks, event.action, event.doDisplaySuccessAlert())
            handleTaskActionRequestEvent(taskActionRequestEvent)
        } else {

            val taskScreen = presenter?.activeTaskScreen

            if (taskScreen != null && taskListActionAlertManager != null) {

                taskListActionAlertManager!!.showConfirmationAlertDialog(event.tasks, listOf(content), event.action, taskScreen)
            }
        }
    }

    @Subscribe
    fun handleTaskListActionModeEvent(event: TaskListTriggerActionModeEvent) {

        selectedTasksCount = event.selectedListCount

        // The first selection event starts the mode with the event's callback, and none starts if
        // that callback is null. The cast throws when the host is not an AppCompatActivity.
        if (actionMode == null) {
            val appCompatActivity = activity as AppCompatActivity
            actionMode = event.actionModeCallback?.let { appCompatActivity.startSupportActionMode(it) }
        } else if (selectedTasksCount < 1 || event.isTaskStatusDifferent || event.isChecked) {

            if (event.isTaskStatusDifferent) {
                actionMode?.menu?.clear()
            }
        } else if (actionMode?.menu?.size() == 0) {
            actionMode?.invalidate()
        }

        // Reaching zero selected ends the mode, whichever branch ran above.
        if (selectedTasksCount == 0) {
            resetActionMode()
        }

        showTasksCount()
    }

    @Subscribe
    fun handleTaskListCancelRequestEvent(event: TaskListCancelRequestEvent) {

        showActionProgress(false)

        val tasks: List<TaskListItemViewModel> = event.tasks
        var confirmationMessage = ""
        // More than one task lists every task number on its own line between the two strings.
        // Example: tasks numbered 11 and 12 give the cancel_list_application text, a newline,
        // "11\n12\n", then the entity_label_plural text. One task uses cancel_application without
        // numbers.
        if (tasks.size > 1) {

            confirmationMessage = context?.getString(R.string.cancel_list_application) + "\n"
            var taskNumbers = ""

            for (model in tasks) {
                taskNumbers = if (taskNumbers.isEmpty()) {
                    "${model.taskNumber}\n"
                } else {
                    "$taskNumbers${model.taskNumber}\n"
                }
            }

            confirmationMessage += "$taskNumbers${context?.getString(R.string.entity_label_plural)}"

        } else {
            confirmationMessage = context!!.getString(R.string.cancel_application)
        }

        // One listener serves both buttons: "Yes" hands all of the event's tasks to
        // presenter.deleteTask, and "No" only dismisses the dialog.
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    presenter?.deleteTask(tasks)
                }

                DialogInterface.BUTTON_NEGATIVE -> {
                    dialog.dismiss()
                }
            }
        }

        AlertManager
                .newDialog(
                        context!!, context!!.getString(R.string.error_title_warning), confirmationMessage,
                        "Yes", dialogClickListener, "No", dialogClickListener)
                .show()
    }

    @Subscribe
    fun handleTaskRemarkUpdateEvent(event: TaskRemarkUpdateEvent) {
        val message = event.message
        val taskIds = event.mobileTaskIds
        // The remark text and mobile task ids go to the presenter unchanged.
        presenter?.updateTaskRemark(taskIds, message)
    }

    @Subscribe
    fun handleTaskSavedEvent(event: TaskSavedEvent) {
        // Reloads through the presenter and also redraws the current sections at once through
        // updateStaleUI.
        presenter?.loadTaskList()
        updateStaleUI()
    }

    override fun hideApplication() {
        if (!isAdded) return

        // A MAIN intent with the HOME category brings the launcher to the front; this activity is
        // not finished.
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startActivity(startMain)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every dependency is obtained here. requireContext() means the fragment must already be
        // attached when onCreate runs.
        settingsDataSource = SettingsLocalDataSource.instance
        sessionLocalDataSource = SessionLocalDataSource.getInstance(context)
        taskListActionAlertManager = TaskListActionAlertManager(requireContext())
        useCaseHandler = InjectionCore.provideUseCaseHandler()
        validateFormFieldUseCase = InjectionCore.provideValidateFormFieldsUseCase(requireContext())
        taskDeleteService = TaskDeleteService()
        taskService = TaskService()
        taskListActionAlertManager = TaskListActionAlertManager(requireContext())
        taskDeleteUseCase = InjectionCore.provideTaskDeleteUseCase(requireContext())

        taskSearchService = TaskSearchService()

        taskDataSource = InjectionCore.provideTaskDataSource(requireContext())

        serviceTypeService = ServiceTypeService()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Read before rootView is assigned. A reused view must not get the divider and scroll
        // listener a second time, because RecyclerView keeps every decoration and listener added.
        val isNewView = rootView == null
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_list_task, container, false)
        if (progressView == null) progressView = rootView?.findViewById(R.id.progress_view)

        // Lets the fragment add items to the options menu.
        super.setHasOptionsMenu(true)
        // A new adapter on each call means sections from an earlier call are not carried over to
        // the view.
        sectionAdapter = SectionedRecyclerViewAdapter()

        recyclerView = rootView?.findViewById(R.id.grp_tasklist)
        recyclerView?.isNestedScrollingEnabled = false
        // Tells RecyclerView that adapter content changes do not change the RecyclerView's own
        // size.
        recyclerView?.setHasFixedSize(true)
        recyclerView?.setLayoutManager(LinearLayoutManager(context))
        recyclerView?.itemAnimator = DefaultItemAnimator()
        if (isNewView) recyclerView?.addItemDecoration(DividerItemDecoration(context!!, 1))
        recyclerView?.adapter = sectionAdapter

        swipeContainer = rootView?.findViewById(R.id.swipe_to_refresh)

        val onScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Pull-to-refresh is only enabled while the first item is completely visible.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // The SEARCH rule keeps it off here as well, so scrolling back to the top cannot
                // turn it on again.
                swipeContainer?.setEnabled(taskListTypeRule?.value != TaskListTypeRule.SEARCH.value &&
                        layoutManager.findFirstCompletelyVisibleItemPosition() == 0)
            }
        }

        if (isNewView) recyclerView?.addOnScrollListener(onScrollListener)

        activity?.let {
            swipeContainer?.setColorSchemeColors(ContextCompat.getColor(it, R.color.accent))
        }

        //check if using the SEARCH rule..
        if (taskListTypeRule?.value == TaskListTypeRule.SEARCH.value) {
            // Off from the start under SEARCH, before any scroll has happened.
            swipeContainer?.isEnabled = false
        }

        // After a pull, waits one second. Online, it reloads through presenter.loadFilter(false);
        // offline, it shows the no-network snackbar and stops the spinner.
        swipeContainer?.setOnRefreshListener {

            // Handler() binds to the looper of the thread that calls it, here the main thread, so
            // the delayed block runs on the UI thread.
            Handler().postDelayed({

                if (HttpUtil.isNetworkAvailable()) {

                    presenter?.loadFilter(false)

                } else {

                    showNoNetworkConnectionMessage(true)
                    showLoadProgress(false)

                }
            }, 1000)
        }

        taskListEmptyView = rootView?.findViewById(R.id.grp_tasklist_emptylist)
        taskListEmptyImgView = rootView?.findViewById(R.id.img_tasklist_emptylist)

        fabBtn = rootView?.findViewById(R.id.btn_tasklist_create)
        fabBtn?.setOnClickListener {
            presenter?.onCreateFabBtnClick()
        }

        taskListTasksCountTxtView = rootView?.findViewById(R.id.txt_tasklist_taskCount)

        // The drop-down of the list types that show a filter: NONE (the list as it opens) and the
        // stored service groups; choosing a group filters the list by it, NONE lists all again.
        taskListFilterSpinner = rootView?.findViewById(R.id.spinner_tasklist_service_group)
        // The spinner is hidden unless the rule asks for the filter icon, and the service groups
        // are fetched only in that case.
        val showFilter = taskListTypeRule?.isFilterIconVisible == true
        showServiceGroupFilterDropDown(showFilter)
        if (showFilter) useCaseHandler?.execute(InjectionCore.provideGetAllServiceGroupUseCase(),
                object : UseCaseCallback<UseCaseResponse<List<ServiceGroup>>> {
                    override fun onSuccess(response: UseCaseResponse<List<ServiceGroup>>?) {
                        if (!isAdded) return
                        // A null response or value gives an empty group list, which leaves NONE as
                        // the only entry.
                        val groups = response?.responseValue.orEmpty()
                        val none = TaskListPresenter.TASK_LIST_FILTER_NONE
                        // Position 0 is always the NONE entry. One entry per service group
                        // follows, built from its taskNumberPrefix, name and id, with null prefix
                        // and name turned into empty strings.
                        val adapter = ServiceGroupFilterAdapter(requireContext(), R.layout.item_tasklist_service_group_spinner,
                                listOf(TaskListFiltersViewModel(none, none, null)) +
                                        groups.map { TaskListFiltersViewModel(it.taskNumberPrefix.orEmpty(), it.name.orEmpty(), it.id) })
                        // A selection whose serviceGroupId matches a group filters by that group.
                        // Any other selection, such as NONE, clears the last filter and reloads
                        // the full list. It then calls hideTaskList(false) on the host when the
                        // host implements TaskListContract.Navigator.
                        adapter.onItemSelectedListener.setOnItemSelectedCallback(Consumer { filter ->
                            val group = groups.find { it.id == filter.serviceGroupId }
                            if (group != null) {
                                presenter?.onCheckedServiceGroupFilter(group)
                            } else {
                                presenter?.setLastSelectedFilter(null)
                                presenter?.loadTaskList()
                                (activity as? TaskListContract.Navigator)?.hideTaskList(false)
                            }
                        })
                        taskListFilterSpinner?.adapter = adapter
                        // NONE is selected before the listener is set: the list has just opened unfiltered.
                        taskListFilterSpinner?.setSelection(0, false)
                        taskListFilterSpinner?.onItemSelectedListener = adapter.onItemSelectedListener
                    }

                    override fun onFailure(e: Exception) {}
                })

        // Runs on every onCreateView, also for a reused view, and only after all views and
        // listeners above are in place.
        presenter?.start()

        return rootView
    }


    override fun resetActionMode() {
        if (!isAdded) return

        if (actionMode != null) {
            // finish() closes the contextual bar; clearing the field lets the next selection event
            // start a new mode.
            actionMode!!.finish()
            actionMode = null
        }
    }

    override fun setTaskListTypeRule(taskListTypeRule: TaskListTypeRule) {
        this.taskListTypeRule = taskListTypeRule
    }

    override fun setTitle(taskScreenTitle: String) {
        if (!isAdded) return

        activity?.setTitle(taskScreenTitle)
    }

    /**
     * Cross-fades the two views. Showing moves progress toward alpha 1 and the list toward 0;
     * hiding does the reverse. Both are made VISIBLE first so the fade can be seen, and the
     * faded-out one becomes GONE only when its animation ends. Example: false fades progress from
     * 1 to 0 and then hides it, while the list rises to alpha 1 and stays VISIBLE.
     */
    override fun showActionProgress(showProgress: Boolean) {
        if (!isAdded) return

        // The platform's short animation duration in milliseconds, used for both fades.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        progressView?.visibility = View.VISIBLE
        progressView?.animate()
                ?.setDuration(shortAnimTime.toLong())
                ?.alpha((if (showProgress) 1 else 0).toFloat())
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        progressView?.visibility = if (showProgress) View.VISIBLE else View.GONE
                    }
                })

        recyclerView?.visibility = View.VISIBLE
        recyclerView?.animate()?.setDuration(shortAnimTime.toLong())
                ?.alpha((if (showProgress) 0 else 1).toFloat())
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        recyclerView?.visibility = if (showProgress) View.GONE else View.VISIBLE
                    }
                })
    }

    override fun showActions() {
        if (!isAdded) return

        // Only caches the presenter's active task screen; nothing is drawn here.
        taskScreen = presenter?.activeTaskScreen
    }

    override fun showCreateFabBtn(show: Boolean) {
        if (!isAdded) return

        fabBtn?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showLoadProgress(showProgress: Boolean) {
        if (!isAdded) return

        swipeContainer?.isRefreshing = showProgress
    }

    override fun showLogoutDialog(showProgress: Boolean, confirmAction: Runnable) {
        if (!isAdded) return

        if (context != null) {
            // confirmAction runs from the dialog's confirm callback.
            AlertManager.showConfirmationDialog(
                    context!!,
                    context!!.getString(R.string.error_title_warning),
                    context!!.getString(R.string.message_cancel_all_req_logout)
            ) { confirmAction.run() }
        }
    }

    override fun showNoNetworkConnectionMessage(showNoNeworkMessage: Boolean) {
        if (!isAdded) return

        if (activity != null) {
            // Each call shows the short no-connection snackbar on the activity's content view.
            Snackbar.make(activity!!.findViewById(android.R.id.content),
                    R.string.toast_data_conn_unavailable, Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun showServiceGroupFilterDropDown(showFilterDropDown: Boolean) {
        if (!isAdded) return

        taskListFilterSpinner?.visibility = if (showFilterDropDown) View.VISIBLE else View.GONE
    }

    override fun showSessionTimedOutMessage(showSessionTimedOutMessage: Boolean) {
        if (!isAdded) return

        if (activity != null) {
            // Each call shows the short session-timeout snackbar on the activity's content view.
            Snackbar.make(activity!!.findViewById(android.R.id.content),
                    R.string.toast_session_timed_out_message, Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun showUnassignedTaskMessage(taskNumbers: String) {

        // taskNumbers is split on commas, and more than one part picks the plural text. Example:
        // "101,102" has 2 parts and picks the multiple-task text; "101" picks the single one.
        // getString needs the fragment attached.
        val hasMultipleTask: Boolean = taskNumbers.split(",").size > 1
        val body = if (hasMultipleTask)
            getString(R.string.notification_message_multiple_task_removed)
        else getString(R.string.notification_message_single_task_removed)

        val title = getString(R.string.notification_title_task_removed)
        // The whole taskNumbers string is passed as argument 0 to MessageFormat.
        showMessageDialog(title, MessageFormat.format(body, taskNumbers))
    }

    override fun showUndoMessage(action: String?, selectedTaskIds: List<Int>) {
        // A null or empty action shows nothing, so this path then starts no upload.
        if (!isAdded || action.isNullOrEmpty()) return

        if (activity != null) {
            val snackbar = Snackbar.make(
                    activity!!.findViewById(android.R.id.content),
                    action, settingsDataSource!!.actionUndoTimeout)

            // Undo sends the same ids and action text back to presenter.handleUndoAction.
            snackbar.setAction(R.string.txt_tasklist_undo) {
                presenter?.handleUndoAction(selectedTaskIds, action)
            }
            snackbar.show()

            // Tapping Undo (DISMISS_EVENT_ACTION) or swiping the snackbar away clears no task and
            // starts no upload. The other dismissals clear the current task in both
            // LoadTaskUseCase versions and then start the upload.
            val snackbarCallback = object : Snackbar.Callback() {
                override fun onDismissed(snackbar: Snackbar?, event: Int) {
                    super.onDismissed(snackbar, event)
                    // Dismissed by timeout, manually or by a newer snackbar.
                    if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT ||
                            event == Snackbar.Callback.DISMISS_EVENT_MANUAL ||
                            event == Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE) {
                        LoadTaskUseCase.clearCurrentTask()
                        com.cynovio.holmes.domain.usecase.task.load.v2.LoadTaskUseCase.clearCurrentTask()
                        presenter?.startTaskUpload(true)
                    }
                }
            }

            snackbar.addCallback(snackbarCallback)
        }
    }

    override fun showValidationAlertDialog(action: Action, taskValidationResult: TaskValidationResult, taskScreen: TaskScreen) {
        if (!isAdded) return

        taskListActionAlertManager?.displayValidationAlertDialog(action, taskValidationResult, taskScreen)
    }

    override fun taskRemoved(taskId: Int) {
        // Keys are collected first and removed in a second pass, so sectionsMap is not changed
        // while it is being iterated. Example: Today holds only task 5 and Next Week holds two
        // tasks. taskRemoved(5) empties Today, which is removed, while Next Week stays. When no
        // section is left, the empty view is shown. This reads sectionAdapter without an isAdded
        // check, so it must run after onCreateView.
        val listsToRemove = mutableListOf<String>()
        sectionAdapter.sectionsMap.forEach { (key, value) ->
            if (value is TaskListDefaultAdapter) {
                value.removeTask(taskId)
                if (value.isEmpty) {
                    listsToRemove.add(key)
                }
            }
        }
        listsToRemove.forEach { key ->
            sectionAdapter.sectionsMap?.remove(key)
        }
        updateStaleUI()
        if (sectionAdapter.sectionsMap?.isEmpty() == true) {
            updateEmptyViewVisibility(true)
        }
    }

    override fun updateEmptyViewVisibility(showEmptyView: Boolean) {
        if (!isAdded) return

        taskListEmptyView?.visibility = if (showEmptyView) View.VISIBLE else View.GONE
    }

    override fun updateStaleUI() {
        if (!isAdded) return

        // Redraws every row from the sections as they are now; no data is reloaded.
        sectionAdapter.notifyDataSetChanged()
    }

    /**
     * Updates the view's list of Task records, grouping them into sections.
     *
     * @param tasksFromDb The list of tasks to display.
     * @param taskListSortField The TaskListSortField field used to group the list of tasks.
     */
    override fun updateView(tasksFromDb: MutableList<TaskListItemViewModel>, taskListSortField: TaskListSortField) {
        if (!isAdded) return

        // All sections are cleared and the adapter is set again, so each call rebuilds the list
        // from tasksFromDb alone.
        sectionAdapter.sectionsMap.clear()
        recyclerView?.adapter = sectionAdapter
        if (tasksFromDb.isEmpty()) {
            taskListEmptyView?.visibility = View.VISIBLE
        } else {
            taskListEmptyView?.visibility = View.GONE
        }

        val totalCount = tasksFromDb.size
        groupTasks(tasksFromDb, taskListSortField)

        // taskCount includes high-priority tasks, because the size is read before groupTasks.
        // groupTasks takes those tasks out of the caller's list, so reading the size afterwards
        // would leave them out. For example, 10 tasks with 3 high priority gives a count of 10.
        taskCount = totalCount

        showTasksCount()
    }

    override fun updateView(updateOrCreatedTask: TaskListItemViewModel) {
        if (!isAdded) return

        // Makes the empty view visible; the sections and the count stay as they are.
        taskListEmptyView?.visibility = View.VISIBLE
    }

    /**
     * Adds one section per map entry in the map's iteration order. groupTasks inserts the
     * high-priority group first, so it leads, followed by the date groups. Underscores in keys
     * become spaces in the section id. Each section adapter also receives the flattened list of
     * all tasks. The type rule, context and presenter are asserted non-null.
     */
    private fun createTaskSections(tasksByDueDate: kotlin.collections.Map<String, List<TaskListItemViewModel>>) {
        val allTasks = mutableListOf<TaskListItemViewModel>()
        tasksByDueDate.values.forEach {
            allTasks.addAll(it)
        }
        tasksByDueDate.forEach { (sectionName, taskList) ->
            val sectionId = sectionName.replace("_", " ")
            sectionAdapter.addSection(
                    sectionId,
                    TaskListDefaultAdapter(sectionId, taskList,
                            taskListTypeRule!!, context!!, presenter?.activeTaskScreen, presenter!!, allTasks,
                            InjectionCore.provideGetAttachmentByTaskIdUseCase(context!!), useCaseHandler!!)
            )
        }
    }

    /**
     * Moves every high-priority task out of the caller's list into its own group, keeping their
     * original order, and sorts the rest by date. Only ASCENDING sorts oldest first; any other
     * value, null included, sorts newest first. Example: 10 tasks with 3 high priority give a
     * 3-task high-priority group, and the other 7 are split into date groups.
     */
    private fun groupTasks(tasks: MutableList<TaskListItemViewModel>, sortField: TaskListSortField) {
        val temp = ArrayList<TaskListItemViewModel>()
        for (model in tasks) {
            if (TaskPriority.findByValue(model.priority) == TaskPriority.HighPriority) {
                temp.add(model)
            }
        }
        // This removes those tasks from the list that updateView passed in.
        tasks.removeAll(temp)
        val sortOrder = presenter?.lastSelectedSortType
        if (sortOrder == TaskListSortType.ASCENDING) {
            tasks.sortWith(TaskListItemViewModel.SortDateAscendingComparator())
        } else {
            tasks.sortWith(TaskListItemViewModel.SortDateDescendingComparator())
        }

        val groupByDueDate = mutableMapOf<String, List<TaskListItemViewModel>>()
        // The isAdded checks guard the requireContext calls; a detached fragment ends up with no
        // sections at all.
        if (!temp.isNullOrEmpty() && isAdded) {
            groupByDueDate[requireContext().getString(R.string.task_group_high_priority)] = temp
        }
        if (isAdded) {
            val groupByDateUtility = GroupByDateUtility<TaskListItemViewModel>()
                    .setEarlierThisMonthGroupName(requireContext().getString(R.string.task_group_earlier_this_month))
                    .setTodayGroupName(requireContext().getString(R.string.task_group_today))
                    .setNextWeekGroupName(requireContext().getString(R.string.task_group_next_week))
                    .setEarlierThisWeekGroupName(requireContext().getString(R.string.task_group_earlier_this_week))
                    .setLastWeekGroupName(requireContext().getString(R.string.task_group_last_week))
                    .setLaterThisMonthGroupName(requireContext().getString(R.string.task_group_later_this_month))
                    .setLaterThisWeekGroupName(requireContext().getString(R.string.task_group_later_this_week))
            // The sort field only picks the label for tasks without a date; the grouping itself
            // always uses sortDate.
            when (sortField) {
                TaskListSortField.ASSIGNED_DATE -> groupByDateUtility.setNotSetGroupName(requireContext().getString(R.string.task_group_no_assigned_date))
                TaskListSortField.MODIFIED_DATE -> groupByDateUtility.setNotSetGroupName(requireContext().getString(R.string.task_group_no_modified_date))
                TaskListSortField.DUE_DATE -> groupByDateUtility.setNotSetGroupName(requireContext().getString(R.string.task_group_no_due_date))
            }
            groupByDueDate.putAll(
                    groupByDateUtility
                            .groupByDate(tasks, object : Transformer<Date, TaskListItemViewModel> {
                                override fun transform(objectToTransform: TaskListItemViewModel): Date? {
                                    // Each sortDate is truncated to its day before it is grouped
                                    // by date.
                                    return if (objectToTransform.sortDate == null) null else DateUtils.truncate(objectToTransform.sortDate, Calendar.DAY_OF_MONTH)
                                }

                            }))
        }
        createTaskSections(groupByDueDate)
    }

    private fun showTasksCount() {

        // Examples: taskCount 1 with nothing selected shows "1 Task Displayed"; taskCount 5 with 2
        // selected shows "2 out of 5 Tasks Selected". INVISIBLE keeps the text view's space in the
        // layout.
        if (taskCount <= 0) {
            taskListTasksCountTxtView?.visibility = View.INVISIBLE
        } else {
            val hasSelectedItems = selectedTasksCount > 0
            val plural = if (taskCount > 1) "s" else ""

            taskListTasksCountTxtView?.visibility = View.VISIBLE
            taskListTasksCountTxtView?.text = if (hasSelectedItems) "$selectedTasksCount out of $taskCount Task$plural Selected" else {
                "$taskCount Task$plural Displayed"
            }
        }
    }

    /**
     * Shows "Save" with an Undo action for the configured timeout. Undo logs the task number and
     * asks the presenter to undo that task's save. Unlike showUndoMessage, no dismissal starts an
     * upload.
     */
    private fun showUndoCreateMessage(task: Task) {
        if (!isAdded) return

        if (activity != null) {
            val snackbar = Snackbar.make(
                    activity!!.findViewById(android.R.id.content),
                    "Save", settingsDataSource!!.actionUndoTimeout)
            snackbar.setAction(R.string.txt_tasklist_undo) {
                Logger.i(TAG, "Creation of task: ${task.taskNumber} was undone.")
                presenter?.handleUndoTaskSave(task)
            }
            snackbar.show()
        }
    }

    companion object {

        /**
         * Log tag used for the Logger calls in this class.
         */
        private val TAG = TaskListFragment::class.java.simpleName

        /**
         * Creates a new instance of this fragment.
         *
         * @return A new instance of fragment TaskListFragment.
         */
        fun createFragment(): TaskListFragment {
            return TaskListFragment()
        }
    }
}
