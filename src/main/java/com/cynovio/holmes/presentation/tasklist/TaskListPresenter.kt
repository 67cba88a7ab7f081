/*
 * Runs the task list screen: it loads task screens, picks the active one, fetches the matching
 * tasks through use cases on useCaseHandler and pushes the filtered, sorted rows to the view.
 * start() begins the chain. getTaskScreen chooses a screen, and onTaskScreenLoaded sets
 * activeTaskScreen and displayConfig before calling loadFilter. loadFilter and loadTaskList then
 * route to one loader based on taskListTypeRule, lastSelectedFilter and lastSearchQuery, and every
 * loader ends in loadTasksToView. Task actions start in actionItemClicked, go through validation,
 * remark or confirmation dialogs, and are carried out by onSelectedTaskAction with
 * ExecuteTaskActionCallback. stop() saves the display config so the next screen load can read it
 * back.
 */
package com.cynovio.holmes.presentation.tasklist

import android.content.Context
import android.os.Handler
import android.util.SparseArray
import com.cynovio.holmes.broadcast.EventBusWrapper
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.deferred.TaskQueue
import com.cynovio.holmes.commons.extensions.eventbus.safeUnregister
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.data.source.local.TaskDetailSessionLocalDataSource
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.domain.usecase.form.ValidateFormFieldsUseCase
import com.cynovio.holmes.domain.usecase.notification.GetAllNotificationUseCase
import com.cynovio.holmes.domain.usecase.notification.MarkAllDownloadErrorAsReadUseCase
import com.cynovio.holmes.domain.usecase.notification.MarkAllDownloadErrorAsReadUseCaseRequest
import com.cynovio.holmes.domain.usecase.remarks.AddRemarksUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllActiveTaskBySearchQueryUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllActiveTaskByServiceGroupUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllActiveTaskUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllPendingSubmitTaskUseCase
import com.cynovio.holmes.domain.usecase.task.GetTaskListDisplayConfigUseCase
import com.cynovio.holmes.domain.usecase.task.LoadTaskListUseCase
import com.cynovio.holmes.domain.usecase.task.SaveTaskListDisplayConfigUseCase
import com.cynovio.holmes.domain.usecase.task.SyncTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.SyncTrigger
import com.cynovio.holmes.domain.usecase.task.action.ExecuteTaskActionUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.action.ExecuteTaskActionUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.load.LoadTaskUseCase
import com.cynovio.holmes.domain.usecase.task.undo.UndoActionUseCaseRequest
import com.cynovio.holmes.domain.usecase.taskscreen.GetAllTaskScreenUseCase
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.TaskListSortType
import com.cynovio.holmes.model.TaskValidationResult
import com.cynovio.holmes.model.not
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskListDisplayConfig
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.presentation.TaskScreenComparator
import com.cynovio.holmes.presentation.TaskSearchCompletedEvent
import com.cynovio.holmes.presentation.WorkFlow
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.presentation.taskdetail.model.TaskDetailUpdate
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule
import com.cynovio.holmes.presentation.tasklist.event.TaskActionRequestFailureEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskActionRequestSuccessEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskListCancelRequestEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskListTriggerActionModeEvent
import com.cynovio.holmes.service.TaskActionUpdateDetailService
import com.cynovio.holmes.service.TaskService
import com.cynovio.holmes.service.intent.TaskSyncChangeType
import com.cynovio.holmes.taskarchive.domain.usecase.GetAllHistoryRequest
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.InjectionCore
import java.util.Collections

/**
 * Receives the view, navigator, service manager, the use case runner and each use case the
 * presenter calls. taskListTypeRule arrives as a raw string and is parsed in init. isTaskFromNotif
 * only changes how getTaskScreen picks the first screen.
 */
class TaskListPresenter(
        private val context: Context,
        private val view: TaskListContract.View,
        private val navigator: TaskListContract.Navigator,
        private val serviceManager: TaskListContract.ServiceManager,
        private val useCaseHandler: UseCaseHandler,
        private val getAllActiveTasksBySearchQuery: GetAllActiveTaskBySearchQueryUseCase,
        private val getAllActiveTaskUseCase: GetAllActiveTaskUseCase,
        private val getAllTaskScreenUseCase: GetAllTaskScreenUseCase,
        private val getAllActiveTaskByServiceGroupUseCase: GetAllActiveTaskByServiceGroupUseCase,
        private val getAllPendingSubmitTaskUseCaseUseCase: UseCase<
                UseCaseRequest<GetAllPendingSubmitTaskUseCase.Request>,
                UseCaseResponse<List<TaskListItemViewModel>>>,
        private val loadTaskListUseCase: LoadTaskListUseCase,
        private val taskDeleteUseCase: UseCase<UseCaseRequest<TaskDeleteUseCaseRequest>,
                UseCaseResponse<TaskDeleteUseCaseResponse>>,
        private val
        deviceEventsMonitoringUseCase: UseCase<UseCaseRequest<UserLocationModel>, UseCaseResponse<Void>>,
        private val executeTaskActionUseCase: UseCase<UseCaseRequest<ExecuteTaskActionUseCaseRequest>,
                UseCaseResponse<ExecuteTaskActionUseCaseResponse>>,
        private val syncTaskUseCase:
        UseCase<UseCaseRequest<SyncTaskUseCaseRequest>, UseCaseResponse<ExecuteTaskActionUseCaseResponse>>,
        private val getAllHistoryUseCase: UseCase<UseCaseRequest<GetAllHistoryRequest>,
                UseCaseResponse<List<TaskListItemViewModel>>>,
        private val undoActionUseCase: UseCase<UseCaseRequest<UndoActionUseCaseRequest>, UseCaseResponse<Void>>,
        private val getAllTaskWithPendingUpdateUseCase: UseCase<UseCaseRequest<TaskListSortField>,
                UseCaseResponse<List<TaskListItemViewModel>>>,
        private val settingsDataSource: SettingsDataSource,
        private val sessionValuesDataSource: SessionValuesDataSource,
        private var eventBus: EventBusWrapper,
        taskListTypeRule: String?,
        private var isTaskFromNotif: Boolean,
        private val addRemarksUseCase: UseCase<UseCaseRequest<AddRemarksUseCase.Request>, UseCaseResponse<Remark>>,
        private var getAllNotificationUseCase: GetAllNotificationUseCase,
        private var markAllDownloadErrorAsReadUseCase: MarkAllDownloadErrorAsReadUseCase
) : TaskListContract.Presenter {

    // TASK_LIST_FILTER_NONE is the status filter meaning "show every status"; loadTasksToView
    // always puts it in the filter set it gives the navigator.
    companion object {
        const val TASK_LIST_FILTER_NONE: String = "NONE"
    }

    private val TAG = TaskListPresenter::class.java.simpleName

    // Only onTaskScreenLoaded sets this. Loaders that need screen filters return early while it is
    // null, and the action paths dereference it with !!, so they expect a screen to have been
    // loaded first.
    override var activeTaskScreen: TaskScreen? = null

    // Set from outside through setLastSearchQuery; SEARCH mode reads it when deciding between a
    // query search and a service group load.
    private var lastSearchQuery: String? = null
    // Arms the two-press exit in handleOnBackPressOnRootScreen; a delayed reset clears it after
    // two seconds.
    private var backButtonPressedOnce: Boolean = false
    // Null when the constructor got a null string; then every rule-specific branch is skipped and
    // loadFilter falls through to download plus loadTaskList.
    private var taskListTypeRule: TaskListTypeRule? = null

    /** Contains the selected tasks' id */
    override var selectedList: MutableList<Int> = ArrayList()

    /**
     * Contains the selected tasks' status.
     *
     * The key is the task's mobile task id and the value is the task's task status.
     */
    private val selectedStatusList = SparseArray<String?>()

    // Shows the remark prompt and confirmation dialogs for tasks that skip mandatory field
    // checking.
    private var taskListActionAlertManager = TaskListActionAlertManager(context)
    // Built through InjectionCore instead of the constructor; handleTaskWithMandatoryChecking uses
    // it to validate editable tasks before an action.
    private var validateFormFieldUseCase: UseCase<UseCaseRequest<ValidateFormFieldsUseCase.Request>,
            UseCaseResponse<TaskValidationResult>> =
            InjectionCore.provideValidateFormFieldsUseCase(context)
    // Holds the sort field, sort type and status filter for the current screen. It stays null
    // until onTaskScreenLoaded resolves it, so every reader falls back to the default sort values
    // or TASK_LIST_FILTER_NONE.
    private var displayConfig: TaskListDisplayConfig? = null
    // Service group id. In non-search mode only null selects the unfiltered load; any non-null
    // value goes to the service group loader, which itself returns without loading when the value
    // is empty.
    private var lastSelectedFilter: String? = null
    // loadFilter and loadTaskList clear its last dirty and last new task ids each time the list
    // loads.
    private var taskDetailSession: TaskDetailSessionDataSource =
            TaskDetailSessionLocalDataSource.getInstance(LocationAwareApplication.getContext())

    // Both defaults are read once, when the presenter is built, and are used wherever
    // displayConfig is missing or has to be created.
    private val defaultSortType = settingsDataSource.taskListSortType
    private val defaultSortField = settingsDataSource.taskListSortField

    // Bitmask test; `and` binds tighter than `!=`, so with flags 6 and flag value 4, 6 and 4 is 4,
    // which is non-zero and gives true. The result decides which device event variant
    // updateAgentLocationOnChangeTaskStatus sends.
    private val isDeviceInformationImplemented =
            sessionValuesDataSource.appCompatFlags and
                    AppCompatFlags.DeviceInformation.flag != 0
    // Picks the delta sync paths: the sync use case for task actions and the pending-update loader
    // for the OUTGOING list.
    private val supportsDeltaSync = sessionValuesDataSource.supportsDeltaSync

    // Sets itself as the view's presenter during construction so the view can call back at once;
    // the parsed rule reaches the view only when it is non-null.
    init {
        this.taskListTypeRule = if (taskListTypeRule != null) TaskListTypeRule.fromString(taskListTypeRule) else null
        view.presenter = this
        this.taskListTypeRule?.let { view.setTaskListTypeRule(it) }
    }

    // Fetches every notification and hands the list to markAllDownloadErrorAsRead; a null response
    // or value ends the chain without a call, and errors are only logged.
    override fun checkDownloadErrorNotification() {
        useCaseHandler.execute(getAllNotificationUseCase, { response -> response?.responseValue?.let { markAllDownloadErrorAsRead(it) } }, { e -> Logger.e(TAG, "Error encountered on getting all notification.", e) })
    }

    /**
     * @return true if there are different status among the tasks in the task list
     */
    private fun checkIfTaskStatusDifferent(): Boolean {
        // No selected tasks counts as "all the same", so action mode gets false.
        if (selectedStatusList.size() == 0) {
            return false
        }

        // Compares every entry with the first one; statuses A, A, B give true at the third entry,
        // and a single selected task always gives false. Null statuses compare equal to each
        // other.
        val firstStatus = selectedStatusList.valueAt(0)
        for (i in 0 until selectedStatusList.size()) {
            val taskMobileTaskId = selectedStatusList.keyAt(i)
            if (selectedStatusList[taskMobileTaskId] != firstStatus) {
                return true
            }
        }
        return false
    }

    // Deletes one task and reloads the list only on success; a failure is logged and the list is
    // left as it was.
    private fun deleteTaskFromDB(task: Task) {
        val taskDeleteUseCaseRequest = TaskDeleteUseCaseRequest.newInstance(task)
        useCaseHandler.execute(
                taskDeleteUseCase,
                UseCaseRequest(taskDeleteUseCaseRequest),
                object : UseCaseCallback<UseCaseResponse<TaskDeleteUseCaseResponse>> {
                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Error encountered while trying to delete task: " +
                                task.toLogString(), e)
                    }

                    override fun onSuccess(response: UseCaseResponse<TaskDeleteUseCaseResponse>?) {
                        loadTaskList()
                    }
                }
        )
    }

    // Deletes a batch of list rows. On success it resets action mode before reloading, so the
    // selection UI is cleared before the new rows arrive.
    private fun deleteTasksFromDB(tasks: List<TaskListItemViewModel>) {
        val taskDeleteUseCaseRequest =
                TaskDeleteUseCaseRequest.newInstanceWithTaskListViewModels(tasks)
        useCaseHandler.execute(
                taskDeleteUseCase,
                UseCaseRequest(taskDeleteUseCaseRequest),
                object : UseCaseCallback<UseCaseResponse<TaskDeleteUseCaseResponse>> {
                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Failed to delete tasks", e)
                    }

                    override fun onSuccess(response: UseCaseResponse<TaskDeleteUseCaseResponse>?) {
                        view.resetActionMode()
                        loadTaskList()
                    }
                })
    }

    // Loads all task screens, sorts them by title, then chooses one and hands it, or null, to
    // onTaskScreenLoaded.
    private fun getTaskScreen(isTaskFromNotif: Boolean) {
        useCaseHandler.execute(
                getAllTaskScreenUseCase,
                object : UseCaseCallback<UseCaseResponse<List<TaskScreen>>> {
                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, e.message ?: "Unable to get the task screens.", e)
                    }

                    override fun onSuccess(response: UseCaseResponse<List<TaskScreen>>?) {
                        val taskScreens: List<TaskScreen>? = response?.responseValue?.sortedBy { it.title }

                        // If it is from notification -> Get the first task screen whose created list is empty
                        // Else => We get tasks depending on task screen Id
                        if (isTaskFromNotif) {
                            // From a notification, it picks the first screen by title whose
                            // created list is empty; created must be non-null on every screen
                            // checked.
                            onTaskScreenLoaded(taskScreens?.firstOrNull { it.created!!.isEmpty() })
                        } else {
                            // With exactly one screen it is used directly and any saved
                            // taskScreenId is ignored.
                            if (taskScreens != null && taskScreens.size == 1) {
                                onTaskScreenLoaded(taskScreens.first())
                            } else if (sessionValuesDataSource.taskScreenId.isNullOrEmpty()) {
                                // If task screen id is empty => Sort with TaskScreenComparator and take the first one
                                Collections.sort(taskScreens, TaskScreenComparator())
                                // With no saved id, it re-sorts the title-sorted list in place
                                // with TaskScreenComparator and takes the first entry.
                                onTaskScreenLoaded(taskScreens?.firstOrNull())
                            } else {
                                // Else => We get task screen that is being tracked.
                                val taskScreen: TaskScreen? = taskScreens?.firstOrNull {
                                    // With a saved id, it restores that screen. If the id no
                                    // longer matches any screen, for example because the screen
                                    // was removed, it falls back to the first screen by title.
                                    it.id == sessionValuesDataSource.taskScreenId
                                } ?: taskScreens?.firstOrNull()
                                onTaskScreenLoaded(taskScreen)
                            }
                        }
                    }
                }
        )
    }

    // Editable tasks go through form validation first; the result, the action and the active
    // screen are passed to the validation dialog, and this method does not run the action itself.
    private fun handleTaskWithMandatoryChecking(
            tasks: List<TaskListItemViewModel>,
            action: Action
    ) {
        // Mandatory checking
        val validateFormFieldsUseCaseRequest =
                ValidateFormFieldsUseCase.Request.newInstanceWithTaskListViewModels(tasks)
        useCaseHandler.execute(
                validateFormFieldUseCase,
                UseCaseRequest(validateFormFieldsUseCaseRequest),
                object : UseCaseCallback<UseCaseResponse<TaskValidationResult>> {
                    override fun onFailure(e: Exception) {}

                    override fun onSuccess(response: UseCaseResponse<TaskValidationResult>?) {
                        if (response != null) {
                            val taskValidationResult = response.responseValue
                            // The progress spinner is turned off before the dialog is shown, so it
                            // does not stay up behind it.
                            view.showActionProgress(false)
                            view.showValidationAlertDialog(
                                    action,
                                    taskValidationResult,
                                    activeTaskScreen!!
                            )
                        }
                    }
                }
        )
    }

    // Closed tasks take the first matching route: a remark prompt when the action asks for one and
    // a screen is loaded, an immediate run when the action has no confirmation text, otherwise a
    // confirmation dialog built from content.
    private fun handleTaskWithNoMandatoryChecking(tasks: List<TaskListItemViewModel>, action: Action) {
        val content = AlertManager.Content()
        content.type = AlertManager.Type.Confirmation
        content.message = action.confirmation

        if (action.isPromptRemark && activeTaskScreen != null) {
            taskListActionAlertManager.showRemarkPromptDialog(tasks, activeTaskScreen!!, action)
        } else if (action.confirmation.isNullOrEmpty()) {
            view.showActionProgress(false)
            // Runs straight away with displayAlertContent true, so the success event asks for its
            // alert to be shown.
            onSelectedTaskAction(
                    context,
                    tasks,
                    true,
                    activeTaskScreen!!,
                    action,
                    InjectionCore.provideServiceTypeDataSource())
        } else {
            taskListActionAlertManager.showConfirmationAlertDialog(
                    tasks,
                    listOf(content),
                    action,
                    activeTaskScreen!!
            )
        }
    }

    /**
     * Check if we have Task Action Update Detail that is not yet uploaded
     *
     * @return True if we have or else False
     */
    private fun hasPendingTasksToUpload(): Boolean {
        // A new service instance is built on each call; onLogout uses the answer to decide whether
        // to warn before logging out.
        val taskActionUpdateDetailService = TaskActionUpdateDetailService()
        return taskActionUpdateDetailService.hasPendingOnlineTaskActionUpdateDetails()
    }

    // Returns without loading, and without touching progress, when no screen is loaded, the screen
    // has no filters or no service group is selected.
    private fun loadAllActiveTaskByServiceGroupUpdateView() {
        val filters = activeTaskScreen?.filters ?: return
        if (filters.isEmpty()) return

        if (lastSelectedFilter.isNullOrEmpty()) return

        val sortField = displayConfig?.sortField ?: defaultSortField

        val request = GetAllActiveTaskByServiceGroupUseCase.Request(
                lastSelectedFilter!!,
                filters,
                sortField
        )
        useCaseHandler.execute(getAllActiveTaskByServiceGroupUseCase, UseCaseRequest(request),
                object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
                    override fun onFailure(e: Exception) {
                        view.showLoadProgress(false)
                        Logger.e(TAG, e.message
                                ?: "Unable to get all active tasks by service group.", e)
                    }

                    override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                        val responseValue = response?.responseValue
                        // A non-empty result replaces the rows and hides the no-results state; an
                        // empty or null result shows no-results and hides the empty view instead.
                        if (responseValue != null && responseValue.isNotEmpty()) {
                            loadTasksToView(responseValue)
                            view.showLoadProgress(false)
                            showNoResultsFound(false)
                        } else {
                            showNoResultsFound(true)
                            view.updateEmptyViewVisibility(false)
                        }
                    }

                }
        )
    }

    // Loads every active task allowed by the screen filters. Missing filters only log, because the
    // use case request needs them.
    private fun loadAllActiveTasksToView() {
        val filters = activeTaskScreen?.filters
        if (filters.isNullOrEmpty()) {
            Logger.e(TAG, "Could not load task list. Missing task screen or filters [${activeTaskScreen?.filters}]")
            return
        }

        // The sort field comes from the saved display config, or from the construction-time
        // default before one exists.
        val sortField = displayConfig?.sortField ?: defaultSortField

        // Execute the use case
        val getAllActiveTaskUseCaseRequest =
                GetAllActiveTaskUseCase.Request(filters, sortField)

        useCaseHandler.execute(
                getAllActiveTaskUseCase,
                UseCaseRequest(getAllActiveTaskUseCaseRequest),
                object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
                    override fun onFailure(e: Exception) {
                        view.showLoadProgress(false)
                        Logger.e(TAG, e.message ?: "Unable to get all tasks.", e)
                    }

                    // A null response skips the view update but still turns progress off.
                    override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                        if (response != null) {
                            val tasks = response.responseValue
                            loadTasksToView(tasks)
                        }
                        view.showLoadProgress(false)
                    }
                })
    }

    // History needs no screen filters; only the sort field goes into the request.
    private fun loadAllHistoryTaskToView() {
        val sortField = displayConfig?.sortField ?: defaultSortField

        val request = GetAllHistoryRequest(sortField)
        useCaseHandler.execute(getAllHistoryUseCase, UseCaseRequest(request),
                object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
                    override fun onFailure(e: Exception) {
                        view.showLoadProgress(false)
                        Logger.e(TAG, e.message ?: "Unable to get all history task.", e)
                    }

                    override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                        if (response != null) {
                            val tasks = response.responseValue
                            loadTasksToView(tasks)
                        }
                        view.showLoadProgress(false)
                    }
                })
    }

    // OUTGOING loader used when delta sync is not supported.
    private fun loadAllPendingSubmitTaskToView() {
        // Execute the use case
        val sortField = displayConfig?.sortField ?: defaultSortField

        val request = GetAllPendingSubmitTaskUseCase.Request(sortField)
        useCaseHandler.execute(
                getAllPendingSubmitTaskUseCaseUseCase,
                UseCaseRequest(request),
                object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, e.message ?: "Unable to get all pending tasks.", e)
                        view.showLoadProgress(false)
                    }

                    override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                        if (response != null) {
                            val tasks = response.responseValue
                            loadTasksToView(tasks)
                        }
                        view.showLoadProgress(false)
                    }
                })
    }

    // OUTGOING loader used with delta sync; the request is the sort field alone.
    private fun loadAllTaskWithPendingUpdateToView() {
        // Execute the use case
        val sortField = displayConfig?.sortField ?: defaultSortField
        useCaseHandler.execute(getAllTaskWithPendingUpdateUseCase, UseCaseRequest(sortField),
                object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, e.message
                                ?: "Unable to retrieve tasks with pending update.")
                        view.showLoadProgress(false)
                    }

                    override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                        // Progress is turned off only on this non-null branch.
                        if (response != null) {
                            val tasks = response.responseValue
                            loadTasksToView(tasks)
                            view.showLoadProgress(false)
                        }
                    }
                })
    }

    // Runs only when a screen with filters is loaded and a non-empty search query is set. filters2
    // re-reads the same screen filters that were checked above.
    private fun loadTasksBySearchQuery() {
        val filters = activeTaskScreen?.filters ?: return
        if (filters.isEmpty()) return
        if (lastSearchQuery.isNullOrEmpty()) return

        val filters2 = activeTaskScreen?.filters!!
        val sortField = displayConfig?.sortField ?: defaultSortField

        val request = GetAllActiveTaskBySearchQueryUseCase
                .Request(lastSearchQuery!!, filters2, sortField)
        // The search-complete event goes to the bus from EventBusFactory, captured before the
        // call, not to the injected eventBus.
        val eventBus = EventBusFactory.getInstance().eventBus
        useCaseHandler.execute(
                getAllActiveTasksBySearchQuery,
                UseCaseRequest(request),
                object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, e.message
                                ?: "Unable to load tasks matching the search query.", e)
                    }

                    override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                        if (response != null) {
                            loadTasksToView(response.responseValue)
                        }
                        view.showLoadProgress(false)
                        // hasTaskMatch is true only for a non-empty result; a null response gives
                        // false. A failure posts no event at all.
                        eventBus.post(
                                TaskSearchCompletedEvent(hasTaskMatch = response?.responseValue?.isNotEmpty()
                                        ?: false))
                    }
                })
    }

    // Applies the status filter and refreshes the filter menu. For statuses OPEN, OPEN, DONE with
    // filter DONE, the set becomes NONE, OPEN, DONE (a set, so duplicates drop, insertion order
    // kept) and only the DONE row is shown.
    private fun loadTasksToView(tasks: List<TaskListItemViewModel>) {
        val selectedStatusFilter = displayConfig?.filter ?: TASK_LIST_FILTER_NONE

        // Display the task list depending on filters retrieved
        val statusFilterList = mutableSetOf(TASK_LIST_FILTER_NONE).apply {
            addAll(tasks.map { task -> task.taskStatus })
            // The selected filter is added even when no task has that status, so the menu can
            // still show it as a choice.
            add(selectedStatusFilter)
        }

        navigator.setStatusFilters(statusFilterList)

        val filteredTaskList = if (selectedStatusFilter == TASK_LIST_FILTER_NONE) {
            tasks
        } else {
            tasks.filter { task -> task.taskStatus == selectedStatusFilter }
        }

        navigator.refreshMenu()
        // The fallback here reads the settings value at call time, not the defaultSortField
        // captured at construction.
        view.updateView(
                filteredTaskList.toMutableList(),
                displayConfig?.sortField ?: settingsDataSource.taskListSortField
        )

    }

    // Passes a mutable copy of the notification list to the mark-as-read use case; both outcomes
    // are only logged.
    fun markAllDownloadErrorAsRead(notificationList: List<Notification>) {
        val useCaseRequest = MarkAllDownloadErrorAsReadUseCaseRequest(notificationList.toMutableList())
        useCaseHandler.execute(markAllDownloadErrorAsReadUseCase, UseCaseRequest(useCaseRequest), { response -> Logger.i(TAG, "Successfully marked all download error as read.") }, { e -> Logger.e(TAG, "Error encountered on marking all download error as read.", e) })
    }

    private fun onTaskScreenLoaded(taskScreen: TaskScreen?) {
        // With no screen, only a log line is written: activeTaskScreen stays null and no list load
        // or display config lookup happens.
        if (taskScreen == null) {
            Logger.e(TAG, "No task screen available.")
        } else {
            val title = taskScreen.title
            // Key for the saved display config, built from the rule value and the screen title;
            // with rule value X and title Y it is "X_Y", and a null rule or title turns into the
            // text "null" in the key.
            val statusPackage = "${taskListTypeRule?.value}_$title"

            // The title is set only in TASK_LIST mode.
            if (TaskListTypeRule.TASK_LIST == taskListTypeRule && title != null) {
                view.setTitle(title)
            }

            // Saving the id lets getTaskScreen restore this screen later; a null id is saved as
            // empty, which getTaskScreen treats as no saved id.
            sessionValuesDataSource.taskScreenId = taskScreen.id.orEmpty()
            activeTaskScreen = taskScreen

            // The create button is shown only when both the screen and the rule allow it, and
            // nothing here hides it again.
            if (activeTaskScreen!!.isAllowedToCreateTask && taskListTypeRule?.isShowCreateTaskFabBtn == true) {
                view.showCreateFabBtn(true)
            }

            // Both callbacks run on the main queue. A null success result or a failure both
            // produce a default config, so loadFilter(true) always runs with displayConfig set and
            // starts a download.
            val displayConfigUseCase = GetTaskListDisplayConfigUseCase()
            displayConfigUseCase.executeFor(statusPackage)
                    .onSuccess(TaskQueue.mainQueue, { response ->
                        displayConfig = response ?: TaskListDisplayConfig(
                                name = statusPackage,
                                sortType = defaultSortType,
                                sortField = defaultSortField
                        )
                        loadFilter(true)
                        view.showActions()
                    })
                    .onFailure(TaskQueue.mainQueue, { error ->
                        Logger.e(TAG, "could not load task list display config for $statusPackage")
                        displayConfig = TaskListDisplayConfig(
                                name = statusPackage,
                                sortType = defaultSortType,
                                sortField = defaultSortField
                        )
                        loadFilter(true)
                        view.showActions()
                    })
        }
    }

    private fun showNoResultsFound(toVisible: Boolean) {
        navigator.hideTaskList(toVisible)
    }

    // Posts a cancel request event carrying the affected tasks to the injected bus.
    override fun actionCancelClicked(tasks: List<TaskListItemViewModel>, isSupportMultiSelect: Boolean) {
        eventBus.post(TaskListCancelRequestEvent(tasks))
    }

    // Splits the tasks by TaskService.isTaskEditable for the active screen. With three tasks where
    // two are editable, the two go to validation and the one to the confirmation path, so a mixed
    // selection runs both paths.
    override fun actionItemClicked(action: Action, tasks: List<TaskListItemViewModel>, isSupportMultiSelect: Boolean) {
        val ids = tasks.map { task -> task.taskNumber }
        Logger.i(TAG, "Action: ${action.label} triggered for tasks : {$ids}")
        val editableTasks = ArrayList<TaskListItemViewModel>()
        val closedTasks = ArrayList<TaskListItemViewModel>()
        val taskService = TaskService()
        for (task in tasks) {
            if (taskService.isTaskEditable(task.taskStatus, activeTaskScreen)) {
                editableTasks.add(task)
            } else {
                closedTasks.add(task)
            }
        }

        if (editableTasks.isNotEmpty()) {
            handleTaskWithMandatoryChecking(editableTasks, action)
        }

        if (closedTasks.isNotEmpty()) {
            handleTaskWithNoMandatoryChecking(closedTasks, action)
        }
        eventBus.post(object {})
    }

    // Asks the sync use case to create an update with the TaskDeleted trigger for these rows; its
    // success callback then deletes the rows through deleteTasksFromDB, and a failure is logged
    // under the task_sync topic.
    override fun deleteTask(taskListItems: List<TaskListItemViewModel>) {
        useCaseHandler.execute(syncTaskUseCase,
                UseCaseRequest(SyncTaskUseCaseRequest(taskListItemViewModels = taskListItems,
                        syncTrigger = SyncTrigger.TaskDeleted, taskScreenId = activeTaskScreen?.id)),
                { syncTaskUseCaseResponse: UseCaseResponse<ExecuteTaskActionUseCaseResponse>? ->
                    deleteTasksFromDB(taskListItems)
                },
                { e ->
                    Logger.e(withTopic(this::class.simpleName ?: "", "task_sync"),
                            "Creating task update failed for trigger: ${SyncTrigger.TaskDeleted.stringValue}.", e)
                })
        deleteTasksFromDB(taskListItems)
    }

    // Returns the saved sort field, or the construction-time default before a config exists.
    override fun getLastSelectedSortField(): TaskListSortField {
        return displayConfig?.sortField ?: defaultSortField
    }

    // Same fallback rule as the sort field.
    override val lastSelectedSortType: TaskListSortType
        get() = displayConfig?.sortType ?: defaultSortType

    // Without a saved config, no status filter is active.
    override fun getLastSelectedStatusFilter(): String {
        return displayConfig?.filter ?: TASK_LIST_FILTER_NONE
    }

    // SparseArray keeps its keys in ascending order, so this is the status of the selected task
    // with the lowest mobile task id, or null when nothing is selected.
    override val selectedStatus: String?
        get() = if (selectedStatusList.size() > 0) selectedStatusList.valueAt(0) else null

    // In TASK_LIST mode, a second press within two seconds hides the app. The Handler posts on the
    // calling thread's looper. Other rules simply finish the activity.
    override fun handleOnBackPressOnRootScreen() {
        if (TaskListTypeRule.TASK_LIST == taskListTypeRule) {
            if (backButtonPressedOnce) {
                view.hideApplication()
            }
            backButtonPressedOnce = true
            Handler().postDelayed({ backButtonPressedOnce = false }, 2000L)
        } else {
            navigator.finishActivity()
        }
    }

    // Shows the message first, then reloads with TASK_UNASSIGNED, which triggers a load in
    // TASK_LIST and OUTGOING modes.
    override fun handleUnassignedTask(errorMessage: String) {
        view.showUnassignedTaskMessage(errorMessage)
        reloadTaskList(TaskSyncChangeType.TASK_UNASSIGNED)
    }

    // Sends the action name and task ids to the undo use case and reloads the list only if the
    // undo succeeds.
    override fun handleUndoAction(tasks: List<Int>, action: String) {
        val request = UndoActionUseCaseRequest()
                .apply {
                    this.action = action
                    taskIds = tasks
                }

        useCaseHandler.execute(undoActionUseCase, UseCaseRequest(request),
                object : UseCaseCallback<UseCaseResponse<Void>> {
                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Error encountered while trying to undo task action.", e)
                    }

                    override fun onSuccess(response: UseCaseResponse<Void>?) {
                        loadTaskList()
                    }
                }
        )
    }

    // Same TaskDeleted sync as deleteTask, but for one Task; its success callback calls
    // deleteTaskFromDB, which then reloads the list.
    override fun handleUndoTaskSave(task: Task) {
        useCaseHandler.execute(syncTaskUseCase,
                UseCaseRequest(SyncTaskUseCaseRequest(task = task,
                        syncTrigger = SyncTrigger.TaskDeleted, taskScreenId = activeTaskScreen?.id)),
                { response: UseCaseResponse<ExecuteTaskActionUseCaseResponse>? ->
                    deleteTaskFromDB(task)
                },
                { e ->
                    Logger.e(withTopic(this::class.simpleName ?: "", "task_sync"),
                            "Creating task update failed for trigger: ${SyncTrigger.TaskDeleted.stringValue}.", e)
                })
    }

    // Clears the session task ids and shows progress. OUTGOING, HISTORY and SEARCH load their own
    // lists and return before any download; TASK_LIST or a null rule starts a download with
    // isDownload and then loads the list.
    override fun loadFilter(isDownload: Boolean?) {
        taskDetailSession.run {
            clearLastDirtyTaskId()
            clearLastNewTaskId()
        }

        view.showLoadProgress(true)

        taskListTypeRule?.let {
            when (it) {
                TaskListTypeRule.OUTGOING -> {
                    if (!supportsDeltaSync) {
                        loadAllPendingSubmitTaskToView()
                    } else {
                        loadAllTaskWithPendingUpdateToView()
                    }
                    return
                }
                TaskListTypeRule.HISTORY -> {
                    loadAllHistoryTaskToView()
                    return
                }
                TaskListTypeRule.SEARCH -> {
                    loadTaskList()
                    return
                }
                else -> {
                }
            }
        }

        serviceManager.startTaskDownload(isDownload)
        loadTaskList()
    }

    // In SEARCH mode, a selected service group takes priority over the search query, and with
    // neither set nothing loads. In other modes, a null group filter loads all active tasks.
    override fun loadTaskList() {
        taskDetailSession.run {
            clearLastNewTaskId()
            clearLastDirtyTaskId()
        }

        if (TaskListTypeRule.SEARCH == taskListTypeRule) {
            if (!lastSelectedFilter.isNullOrEmpty()) {
                loadAllActiveTaskByServiceGroupUpdateView()
            } else if (!lastSearchQuery.isNullOrEmpty()) {
                loadTasksBySearchQuery()
            }
        } else {
            if (lastSelectedFilter == null) {
                loadAllActiveTasksToView()
            } else {
                loadAllActiveTaskByServiceGroupUpdateView()
            }
        }
    }

    // Saves the group id before loading, so later reloads keep using this filter.
    override fun onCheckedServiceGroupFilter(serviceGroup: ServiceGroup) {
        lastSelectedFilter = serviceGroup.id
        loadAllActiveTaskByServiceGroupUpdateView()
    }

    // Records the task id and its status, then posts the selection count and the mixed-status flag
    // so the view can update action mode. put replaces an existing status for the same id.
    override fun onCheckedTask(model: TaskListItemViewModel, action: android.support.v7.view.ActionMode.Callback, isClientActionMode: Boolean) {
        selectedList.add(model.mobileTaskId)
        selectedStatusList.put(model.mobileTaskId, model.taskStatus)

        val checkIfTaskStatusDifferent = checkIfTaskStatusDifferent()

        EventBusFactory.getInstance().eventBus.post(
                TaskListTriggerActionModeEvent(
                        selectedList.size,
                        action,
                        false,
                        checkIfTaskStatusDifferent,
                        isClientActionMode)
        )
    }

    override fun onCreateFabBtnClick() {
        navigator.showServiceTypeListScreen()
    }

    // hasPendingTasksToUpload is checked first for every trigger. A user logout with pending
    // uploads posts the event only when the dialog's runnable runs. An inactivity logout outside
    // the IREPORT workflow shows the timeout message first, and every other case posts the event
    // at once.
    override fun onLogout(trigger: LogoutEvent.Trigger) {
        if (hasPendingTasksToUpload() && LogoutEvent.Trigger.USER_INITIATED == trigger) {
            view.showLogoutDialog(true, Runnable { eventBus.post(LogoutEvent(trigger)) })
        } else if (LogoutEvent.Trigger.INACTIVITY == trigger
                && sessionValuesDataSource.workflow != WorkFlow.IREPORT.name) {
            view.showSessionTimedOutMessage(true)
            eventBus.post(LogoutEvent(trigger))
        } else {
            eventBus.post(LogoutEvent(trigger))
        }
    }

    override fun onSelectedTaskAction(
            context: Context,
            tasks: List<TaskListItemViewModel>,
            displayAlertContent: Boolean,
            screen: TaskScreen,
            action: Action,
            serviceTypeDataSource: ServiceTypeDataSource
    ) {
        // With delta sync, the request carries the tasks, the action and the screen id. Otherwise
        // network availability is sampled once, when the request is built. Both paths share
        // ExecuteTaskActionCallback.
        if (supportsDeltaSync) {
            val request = SyncTaskUseCaseRequest(taskListItemViewModels = tasks, action = action, taskScreenId = screen.id)
            useCaseHandler.execute(syncTaskUseCase, UseCaseRequest(request), ExecuteTaskActionCallback(action, displayAlertContent))
        } else {
            val request = ExecuteTaskActionUseCaseRequest(
                    action = action,
                    taskScreen = screen,
                    isNetworkAvailable = HttpUtil.isNetworkAvailable(),
                    taskListItemViewModels = tasks.toMutableList()
            )

            useCaseHandler.execute(
                    executeTaskActionUseCase,
                    UseCaseRequest(request),
                    ExecuteTaskActionCallback(action, displayAlertContent)
            )
        }
    }

    // DELETE and TASK_ACTION_ONLINE drop the row locally without reloading. TASK_ACTION_ONLINE also
    // offers an undo for that single task, and a null update leaves the list untouched.
    override fun onTaskClosed(taskId: Int, update: TaskDetailUpdate?, actionLabel: String?) {
        // Any other non-null update reloads the whole list.
        when (update) {
            TaskDetailUpdate.DELETE -> view.taskRemoved(taskId)
            TaskDetailUpdate.TASK_ACTION_ONLINE -> {
                view.taskRemoved(taskId)
                view.showUndoMessage(actionLabel, listOf(taskId))

            }
            null -> {
            }
            else -> loadTaskList()
        }
    }

    override fun onTaskOpened(mobileTaskId: Int, taskNumber: String, taskStatus: Int) {
        // The last flag is true only in HISTORY mode.
        navigator.showTaskDetailScreen(mobileTaskId, taskNumber, taskStatus, TaskListTypeRule.HISTORY == taskListTypeRule)
    }

    override fun onUncheckedServiceGroupFilter() {
        // Pushing an empty list still refreshes the status filter set, which is then just NONE
        // plus the current filter, and clears the rows before the no-results state is shown.
        loadTasksToView(emptyList())
        view.updateEmptyViewVisibility(false)
        showNoResultsFound(true)
    }

    override fun onUncheckedTask(model: TaskListItemViewModel, action: android.support.v7.view.ActionMode.Callback, isClientActionMode: Boolean) {
        // On a MutableList<Int>, remove takes the value, so this drops the first entry equal to
        // the id, not the entry at that index.
        selectedList.remove(model.mobileTaskId)
        selectedStatusList.remove(model.mobileTaskId)

        val checkIfTaskStatusDifferent = checkIfTaskStatusDifferent()

        EventBusFactory.getInstance().eventBus.run {
            safeUnregister(this@TaskListPresenter)
            post(
                    TaskListTriggerActionModeEvent(
                            selectedList.size,
                            action, false,
                            checkIfTaskStatusDifferent,
                            isClientActionMode)
            )
        }
    }

    // Loads one task by mobile list id with the current sort field; the loaded row is only logged
    // and is not pushed to the view here.
    override fun reloadTask(taskMobileListId: Int) {
        useCaseHandler.execute(loadTaskListUseCase,
                UseCaseRequest(
                        LoadTaskListUseCase.Request(
                                taskMobileListId,
                                displayConfig?.sortField ?: defaultSortField
                        )
                ),
                object : UseCaseCallback<UseCaseResponse<TaskListItemViewModel>> {
                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, e.message
                                ?: "Unable to load created or updated task.", e)
                    }

                    override fun onSuccess(response: UseCaseResponse<TaskListItemViewModel>?) {
                        Logger.i(TAG, "Created or updated task loaded")
                    }
                }
        )
    }

    override fun reloadTaskList(type: TaskSyncChangeType?, sortField: TaskListSortField?) {
        // When a sort field is given: picking the current field again passes its sort type through
        // not(); picking a different field switches to it and resets to ascending. For example,
        // sorted by field A, tapping A again changes the type, and tapping B gives B ascending.
        displayConfig?.let {
            if (sortField != null && displayConfig != null) {
                if (displayConfig!!.sortField == sortField) {
                    displayConfig!!.sortType = displayConfig!!.sortType.not()
                } else {
                    displayConfig!!.sortField = sortField
                    displayConfig!!.sortType = TaskListSortType.ASCENDING
                }

                navigator.refreshMenu()
            }
        }

        // Whether to reload depends on the rule. TASK_LIST reloads only after a completed download
        // or an unassign, so a sort change alone redraws nothing there. OUTGOING reloads for four
        // change types, and HISTORY always reloads. A null rule reloads nothing.
        taskListTypeRule?.let {
            when (it) {
                TaskListTypeRule.TASK_LIST -> {
                    when (type) {
                        TaskSyncChangeType.DOWNLOAD_COMPLETED, TaskSyncChangeType.TASK_UNASSIGNED -> {
                            loadTaskList()
                        }
                        else -> {
                        }
                    }
                }
                TaskListTypeRule.OUTGOING -> {
                    when (type) {
                        TaskSyncChangeType.TASK_UNASSIGNED,
                        TaskSyncChangeType.TASK_ARCHIVED,
                        TaskSyncChangeType.TASK_PURGED,
                        TaskSyncChangeType.FORBIDDEN -> {
                            if (!supportsDeltaSync) {
                                loadAllPendingSubmitTaskToView()
                            } else {
                                loadAllTaskWithPendingUpdateToView()
                            }
                        }
                        else -> {
                        }
                    }
                }
                TaskListTypeRule.HISTORY -> {
                    loadAllHistoryTaskToView()
                }
                TaskListTypeRule.SEARCH -> {
                    // Here the search query takes priority over the group filter, the reverse of
                    // loadTaskList's order.
                    if (!lastSearchQuery.isNullOrEmpty()) {
                        loadTasksBySearchQuery()
                    } else if (!lastSelectedFilter.isNullOrBlank()) {
                        loadAllActiveTaskByServiceGroupUpdateView()
                    }
                }
            }
        }
    }

    // Only stores the query; the caller decides when to reload.
    override fun setLastSearchQuery(lastSearchQuery: String?) {
        this.lastSearchQuery = lastSearchQuery
    }

    // Only stores the filter; it is not reloaded here, unlike onCheckedServiceGroupFilter.
    override fun setLastSelectedFilter(lastSelectedFilter: String?) {
        this.lastSelectedFilter = lastSelectedFilter
    }

    // The filter is stored only if a display config exists. The list is then reloaded and the menu
    // refreshed, so loadTasksToView applies the new status.
    override fun setSelectedStatusFilter(statusOfTasksToDisplay: String) {
        displayConfig?.filter = statusOfTasksToDisplay
        reloadTaskList()
        navigator.refreshMenu()
    }

    // Order: background upload first, then task screen selection, which leads to download and list
    // load, then the download error notification check.
    override fun start() {
        startTaskUpload(false)
        getTaskScreen(isTaskFromNotif)
        checkDownloadErrorNotification()
    }

    // The flag goes straight to the service manager; the action callback passes true after offline
    // actions.
    override fun startTaskUpload(isAlarmTriggered: Boolean) {
        serviceManager.startBackgroundTaskUpload(isAlarmTriggered)
    }

    // Saves the current display config so onTaskScreenLoaded can restore its sort and filter; a
    // failed save is only logged.
    override fun stop() {
        displayConfig?.let { config ->
            SaveTaskListDisplayConfigUseCase()
                    .executeFor(config)
                    .onFailure { Logger.e(TAG, "could not save task list display config for ${config.name}") }
        }
    }

    // Delegates to the view.
    override fun updateStaleUI() {
        view.updateStaleUI()
    }

    // Adds one remark with the same text to every given task id; the result is only logged and the
    // list is not reloaded.
    override fun updateTaskRemark(tasks: List<Int>, remarkContent: String) {
        val request = AddRemarksUseCase.Request(message = remarkContent, mobileTaskIds = tasks)
        useCaseHandler.execute(
                addRemarksUseCase,
                UseCaseRequest(request),
                object : UseCaseCallback<UseCaseResponse<Remark>> {
                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Error encountered while trying to add Task Remark", e)
                    }

                    override fun onSuccess(response: UseCaseResponse<Remark>?) {
                        Logger.i(TAG, "Successfully added Task Remarks")
                    }
                }
        )
    }

    // Shared result handler for both task action paths; it keeps the action and whether the
    // success alert should be displayed.
    inner class ExecuteTaskActionCallback(
            private val action: Action,
            private val isDisplayAlertContent: Boolean
    ) : UseCaseCallback<UseCaseResponse<ExecuteTaskActionUseCaseResponse>> {
        /**
         * Turns progress off and posts a failure event; the selection and action mode are left as
         * they are.
         */
        override fun onFailure(e: Exception) {
            view.showActionProgress(false)
            EventBusFactory.getInstance().eventBus.post(TaskActionRequestFailureEvent())
        }

        /**
         * Online-only actions that returned tasks show an undo for their ids. Other actions clear
         * the cached current task in both load use cases and start an upload flagged as
         * alarm-triggered. An online-only action with no tasks does neither.
         */
        override fun onSuccess(response: UseCaseResponse<ExecuteTaskActionUseCaseResponse>?) {
            val tasks = response?.responseValue?.tasks
            if (tasks != null && action.isOnlineOnly) {
                view.showUndoMessage(action.label!!, tasks.map { it.mobileTaskId })
            } else if (!action.isOnlineOnly) {
                LoadTaskUseCase.clearCurrentTask()
                com.cynovio.holmes.domain.usecase.task.load.v2.LoadTaskUseCase.clearCurrentTask()
                startTaskUpload(true)
            }

            // Clears the status selection and closes action mode before the list reloads.
            selectedStatusList.clear()
            view.cancelAction()
            // The device location update is sent only when a response is present; it reuses the
            // tasks returned by the action.
            if (response != null) {
                updateAgentLocationOnChangeTaskStatus(action.label, response.responseValue.tasks as MutableList<Task>)
            }

            val content = AlertManager.Content()
            content.type = AlertManager.Type.Success

            // The success event carries an AlertManager success content, the action and the
            // display flag; the list reload comes last.
            EventBusFactory.getInstance().eventBus.post(TaskActionRequestSuccessEvent(content, action, isDisplayAlertContent))
            loadTaskList()
        }

        /**
         * Used when the device information flag is set: the model has a null status and carries
         * the action label.
         */
        private fun sendDeviceEventUpdate(action: String, tasks: MutableList<Task>) {
            val userLocationModel = UserLocationModel(null)
            userLocationModel.actionString = action
            userLocationModel.tasks = tasks
            useCaseHandler.execute(deviceEventsMonitoringUseCase, UseCaseRequest(userLocationModel))
        }

        /**
         * Used without that flag: the model carries the matched event status instead of the label.
         */
        private fun sendDeviceEventUpdate(status: EventStatus, tasks: MutableList<Task>) {
            val userLocationModel = UserLocationModel(status)
            userLocationModel.tasks = tasks
            useCaseHandler.execute(deviceEventsMonitoringUseCase, UseCaseRequest(userLocationModel))
        }

        /**
         * With the flag, any non-null label is sent. Without it, Start is checked first and
         * returns, so if the settings allow both and the label contains both values, only Start is
         * sent. The label must be non-null whenever the settings contain the checked value.
         */
        private fun updateAgentLocationOnChangeTaskStatus(action: String?, tasks: MutableList<Task>) {
            val geolocationByActivitySettings = settingsDataSource.geolocationByActivity
            if (isDeviceInformationImplemented) {
                action?.let { sendDeviceEventUpdate(it, tasks) }
            } else {
                if (geolocationByActivitySettings.contains(EventStatus.Start.settingsValue) && action!!.contains(EventStatus.Start.actionValue)) {
                    sendDeviceEventUpdate(EventStatus.Start, tasks)
                    return
                }

                if (geolocationByActivitySettings.contains(EventStatus.Submit.settingsValue) && action!!.contains(EventStatus.Submit.actionValue)) {
                    sendDeviceEventUpdate(EventStatus.Submit, tasks)
                }
            }
        }
    }
}
