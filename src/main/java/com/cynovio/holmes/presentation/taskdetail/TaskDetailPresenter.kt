/*
 * Runs the task detail screen. start() loads the task screen named in the session, then
 * onTaskScreenLoaded either creates a task (when opened with no task id and an initial service
 * type) or loads the existing one, and renders the header, form header links, action buttons and
 * menu into the view. The task, taskScreen, taskServiceType and several flags are shared mutable
 * state. Use-case callbacks run through UseCaseHandler write them and later steps read them, so
 * start() has to run before anything that needs taskScreen. A user action is validated,
 * auto-saved, then either delta-synced or executed directly; on success the screen is rebuilt or
 * closed. onStart, stop and onHomeClicked compare the session's last-new and last-edited task ids
 * with mobileTaskId to decide whether to save, delete or reload, which update to report and which
 * events to post on the shared event bus.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.content.Context
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.commons.util.ManifestMetaDataGetter
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.data.source.TaskVideoTranscodeDataSource
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.domain.usecase.UpdateAttachmentMobileFileNameUseCase
import com.cynovio.holmes.domain.usecase.form.AddFormToTaskUseCase
import com.cynovio.holmes.domain.usecase.form.RemoveFormFromTaskuseCase
import com.cynovio.holmes.domain.usecase.form.TaskUpdateUseCase
import com.cynovio.holmes.domain.usecase.form.ValidateFormFieldsUseCase
import com.cynovio.holmes.domain.usecase.remarks.AddRemarksUseCase
import com.cynovio.holmes.domain.usecase.task.CheckTaskWithPendingUpdateUseCase
import com.cynovio.holmes.domain.usecase.task.CreateTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.CreateTaskUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.GetAttachmentUseCase
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.SyncTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.SyncTrigger
import com.cynovio.holmes.domain.usecase.task.action.ExecuteTaskActionUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.action.ExecuteTaskActionUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseResponse
import com.cynovio.holmes.domain.usecase.taskscreen.GetTaskScreenUseCaseRequestValue
import com.cynovio.holmes.domain.usecase.taskscreen.GetTaskScreenUseCaseType
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.TaskPriority
import com.cynovio.holmes.model.TaskValidationResult
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.DownloadManager
import com.cynovio.holmes.presentation.NewTaskCreatedEvent
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.presentation.TaskChangedEvent
import com.cynovio.holmes.presentation.TaskSavedEvent
import com.cynovio.holmes.presentation.attach.IntentFileResultHandler
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.presentation.taskdetail.model.TaskDetailUpdate
import com.cynovio.holmes.presentation.taskdetail.model.TaskDetailViewModel
import com.cynovio.holmes.service.ServiceTypeService
import com.cynovio.holmes.service.TaskService
import com.cynovio.holmes.service.TaskStatusService
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.FormUtil
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.validator.TaskValidator
import com.cynovio.holmes.widget.Field
import com.google.common.eventbus.EventBus
import java.util.Date

/**
 * Presenter responsible for task detail screen.
 */
class TaskDetailPresenter internal constructor(
        private var mobileTaskId: Int,
        private val taskDetailView: TaskDetailContract.View,
        taskAttachmentView: TaskAttachmentContract.View,
        private val navigator: TaskDetailContract.Navigator,
        taskAttachmentNavigator: TaskAttachmentContract.Navigator,
        private val permission: TaskDetailContract.Permission,
        taskAttachmentPermission: TaskAttachmentContract.Permission,
        private val sessionPreferences: SessionValuesDataSource,
        private val serviceTypeService: ServiceTypeService,
        private val taskService: TaskService,
        private val manifestMetaDataGetter: ManifestMetaDataGetter,
        private val permissionProvider: PermissionProvider,
        private val taskValidator: TaskValidator,
        private val settingsDataSource: SettingsDataSource,
        private val remoteConfigDataSource: RemoteConfigDataSource,
        private val intentFileResultHandlerView: IntentFileResultHandler.View,
        downloadManager: DownloadManager,
        private val useCaseHandler: UseCaseHandler,
        private val taskDetailSession: TaskDetailSessionDataSource,
        taskVideoTranscodeDataSource: TaskVideoTranscodeDataSource,
        context: Context,
        private val isFromNotificationList: Boolean,
        getAttachmentUseCase: GetAttachmentUseCase,
        private val updateAttachmentMobileFileNameUseCase: UpdateAttachmentMobileFileNameUseCase,
        private val taskDeleteUseCase: UseCase<UseCaseRequest<TaskDeleteUseCaseRequest>, UseCaseResponse<TaskDeleteUseCaseResponse>>,
        private val executeTaskActionUseCase: UseCase<UseCaseRequest<ExecuteTaskActionUseCaseRequest>, UseCaseResponse<ExecuteTaskActionUseCaseResponse>>,
        private val syncTaskUseCase: UseCase<UseCaseRequest<SyncTaskUseCaseRequest>, UseCaseResponse<ExecuteTaskActionUseCaseResponse>>,
        private val addRemarksUseCase: UseCase<UseCaseRequest<AddRemarksUseCase.Request>, UseCaseResponse<Remark>>,
        private val isArchived: Boolean,
        private val deviceEventsMonitoringUseCase: UseCase<UseCaseRequest<UserLocationModel>, UseCaseResponse<Void>>,
        addAttachmentUseCase: UseCase<UseCaseRequest<TaskAttachment>, UseCaseResponse<TaskAttachment>>,
        getAllAttachmentByTaskIdUseCase: UseCase<UseCaseRequest<Int>, UseCaseResponse<List<TaskAttachment>>>,
        private val addFormToTaskUseCase: UseCase<UseCaseRequest<AddFormToTaskUseCase.Request>, UseCaseResponse<List<Form>>>,
        private val removeFormFromTaskUseCase: UseCase<UseCaseRequest<RemoveFormFromTaskuseCase.Request>, UseCaseResponse<List<Form>>>,
        private val getTaskScreenUseCase: GetTaskScreenUseCaseType = InjectionCore.provideGetTaskScreenUseCase()
) : TaskDetailContract.Presenter {

    // Null until a load callback sets it. Responses from the action and sync use cases replace it,
    // and most methods below return early or only log while it is null.
    private var task: Task? = null
    // Set from the task screen response in start(). If it stays null, onTaskScreenLoaded shows an
    // error and navigates back instead of loading a task.
    private var taskScreen: TaskScreen? = null
    // Filled by loadTaskServiceType after each successful load in onTaskScreenLoaded.
    // loadTaskToView throws when its name is missing, so it must be set before init() runs.
    private var taskServiceType: ServiceType? = null
    private val taskStatusService = TaskStatusService().useCache()
    // Set to FORM_DETAIL_SCREEN when a form header is opened.
    private var previousScreen: String? = null
    // Set after an auto-created task is removed from the database, after an online-only action
    // succeeds, or when upload starts. stop() then skips the save and new-task events and posts
    // TaskChangedEvent instead.
    private var isTaskDeletedOrSubmitted: Boolean = false
    // Consumed once by onTaskScreenLoaded. It is cleared before the create request is sent, so the
    // re-entrant call made from the create callback loads the task instead of creating another
    // one.
    private var initialServiceType: String? = null
    // Read once at construction and used by handleTaskAction to choose between delta sync and
    // direct execution. syncTask(trigger) reads the session value again instead of using this
    // field.
    private val supportsDeltaSync: Boolean
    // Built in init with the data sources and attachment use cases that this class does not keep.
    // It receives the screen, the task and the service type as they load.
    override var taskAttachmentPresenter: TaskAttachmentContract.Presenter
    // Assigned from outside. When present, it receives the task screen and every loaded task.
    var remarksPresenter: RemarksPresenter? = null
    private val eventBus: EventBus
    // Set after an action succeeds, so stop() posts TaskChangedEvent even when nothing was deleted
    // or submitted.
    private var isActionPerformed: Boolean = false
    // True after a form header is opened. onStart reloads the task only while it is true, and
    // start() resets it.
    private var hasNavigateFormDetail: Boolean = false
    // Set when an action is handled, and by stop() and onStart for edited tasks. onHomeClicked
    // reads it to show the task number after an auto-save.
    private var showAutoSaveMessage: Boolean = false
    // True when the DeviceInformation bit is set in the session's compatibility flags. It decides
    // how updateAgentLocationOnChangeTaskStatus reports device events.
    private val isDeviceInformationImplemented: Boolean
    // These use cases are not constructor parameters. init obtains them from InjectionCore,
    // passing the context where the provider needs it.
    private val taskUpdateUseCase: UseCase<UseCaseRequest<TaskUpdateUseCase.Request>, UseCaseResponse<Task>>
    private val checkTaskWithPendingUpdateUseCase: UseCase<UseCaseRequest<CheckTaskWithPendingUpdateUseCase.Request>, UseCaseResponse<Boolean>>
    private val validateFormFieldUseCase: UseCase<UseCaseRequest<ValidateFormFieldsUseCase.Request>, UseCaseResponse<TaskValidationResult>>
    private val loadTaskUseCase: UseCase<UseCaseRequest<LoadTaskUseCaseRequest>, UseCaseResponse<LoadTaskUseCaseResponse>>
    private val createTaskUseCase: UseCase<UseCaseRequest<CreateTaskUseCaseRequest>, UseCaseResponse<CreateTaskUseCaseResponse>>
    // Used only by syncTask(trigger). It is a separate instance from the constructor's
    // syncTaskUseCase, which serves deletes and action syncs.
    private var saveTaskDeltaUseCase: UseCase<UseCaseRequest<SyncTaskUseCaseRequest>, UseCaseResponse<ExecuteTaskActionUseCaseResponse>>? = null

    // onHomeClicked does nothing until a task has loaded.
    private val isTaskLoaded: Boolean
        get() = task != null

    /* Task is considered created on mobile when it has no server id yet. */
    private val isCreatedInMobile: Boolean
        get() = task?.id == null

    // Passes the whole task and screen. attemptAction uses the overload that takes only the task
    // status.
    private val isTaskEditable: Boolean
        get() = taskService.isTaskEditable(task, taskScreen)

    // True only when a screen has loaded and its isCreated flag is set. Used with other checks to
    // show the cancel-application button.
    private val isApplication: Boolean
        get() {
            return taskScreen != null && taskScreen!!.isCreated
        }

    // Runs at construction, before the view can call start(). It wires this presenter into the
    // view and obtains the use cases that are not injected.
    init {
        this.supportsDeltaSync = sessionPreferences.supportsDeltaSync
        // The attachment presenter shares the same session, settings, handler and view
        // collaborators, so attachment state stays consistent with this screen.
        this.taskAttachmentPresenter = TaskAttachmentPresenter(intentFileResultHandlerView,
                taskAttachmentPermission, taskAttachmentView, taskAttachmentNavigator,
                taskService, taskVideoTranscodeDataSource, downloadManager, settingsDataSource,
                sessionPreferences, taskDetailSession, remoteConfigDataSource,
                permissionProvider, context, useCaseHandler,
                getAttachmentUseCase, addAttachmentUseCase, getAllAttachmentByTaskIdUseCase)
        this.eventBus = EventBusFactory.getInstance().eventBus
        // Kotlin infix and binds tighter than !=, so this is (flags and bit) != 0, meaning true
        // exactly when that flag's bit is set.
        this.isDeviceInformationImplemented = sessionPreferences.appCompatFlags and AppCompatFlags.DeviceInformation.flag != 0
        // Registers this presenter with the view so view callbacks reach it from the start.
        this.taskDetailView.presenter = this
        this.taskUpdateUseCase = InjectionCore.provideTaskUpdateUseCase(context)
        this.checkTaskWithPendingUpdateUseCase = InjectionCore.provideTaskEventSyncingUseCase()
        this.validateFormFieldUseCase = InjectionCore.provideValidateFormFieldsUseCase(context)
        this.loadTaskUseCase = InjectionCore.provideLoadTaskUseCase(context)
        this.createTaskUseCase = InjectionCore.provideCreateTaskUseCase(context)
        this.saveTaskDeltaUseCase = InjectionCore.provideSyncTaskUseCase()
    }

    // Exposes the computed editability to the view.
    override fun getIsTaskEditable(): Boolean {
        return isTaskEditable
    }

    // Marks a form's HEADER1 as missing when any field under it is missing or has an error. Each
    // header resets its own flag and becomes the current one. For example, fields [H1 A, empty
    // required text, H1 B, filled text] leave A flagged and B clear. Fields placed before any
    // HEADER1 flag nothing, which is why renderScreen adds dummy headers first.
    private fun checkMissingFields() {
        if (taskScreen != null && task?.forms != null) {
            // Iterates over a copy of the forms list. A form whose fields are null throws at the
            // !! on the next loop.
            for (form in ArrayList(task?.forms!!)) {
                var firstElementHeader1: Field? = null
                for (field in form.fields!!) {
                    if (FieldType.HEADER1.intValue == field.type) {
                        field.isFieldMissing = false
                        firstElementHeader1 = field
                    } else if (isFieldMissing(field) || field.hasError()) {
                        firstElementHeader1?.isFieldMissing = true
                    }
                }
            }
        }
    }

    // A field counts as missing only when all three hold: its type is editable, it is not
    // disabled, and it is empty while required for the current screen URL. The screen URL must be
    // non-null here.
    private fun isFieldMissing(field: FormField): Boolean {
        return (FieldType.isEditable(field.type)
                && !field.isDisabled(taskScreen?.url!!)
                && field.isEmptyAndRequired(taskScreen?.url!!))
    }

    /**
     * Create dummy HEADER1 for forms without HEADER1.
     */
    private fun createDummyHeader1() {
        // Works on a copied list and assigns it back to the task at the end, so the task's list is
        // replaced rather than edited in place.
        val forms = ArrayList(task?.forms!!)
        for (form in forms) {
            // renderScreen calls this on every render, so a header is inserted only when
            // isFirstElementNotHeader1 reports that the form does not already start with one.
            if (form.isFirstElementNotHeader1) {
                val header1Field = FormField()
                header1Field.type = FieldType.HEADER1.intValue
                // The dummy header takes the form title as its label and gets a fresh object id.
                header1Field.label = form.title
                header1Field.objectId = FormField.CREATOR.newObjectId()

                // A mobile field id is generated only when the form already has fields; otherwise
                // it stays unset.
                if (!form.fields.isNullOrEmpty()) {
                    header1Field.mobileFieldId = FormUtil.generateDummyHeaderId(form, form.title)
                }

                // Inserting at index 0 puts the header ahead of every field, which is the layout
                // checkMissingFields relies on.
                val fields = ArrayList(form.fields!!)
                fields.add(0, header1Field)
                form.fields = fields
            }
        }
        task?.forms = forms
    }

    /**
     * Deletes auto-created task.
     */
    private fun deleteTask() {
        // Sends a TaskDeleted sync for the current task and screen first. The local row is deleted
        // only after that sync succeeds; on failure the error is logged and the task stays in the
        // database.
        val aRequest = SyncTaskUseCaseRequest(
                task = task, syncTrigger = SyncTrigger.TaskDeleted, taskScreenId = taskScreen?.id)
        useCaseHandler.execute(syncTaskUseCase, UseCaseRequest(aRequest),
                onSuccess = { deleteTaskFromDB() },
                onFailure = {
                    Logger.e(withTopic(this::class.simpleName ?: "", "task_sync"),
                            "Creating task update failed for trigger: ${SyncTrigger.TaskDeleted.stringValue}.", it)
                })
    }

    // Does nothing when there is no task. On success it sets isTaskDeletedOrSubmitted, so stop()
    // no longer posts save or new-task events for this task.
    private fun deleteTaskFromDB() {
        task?.let {
            val aRequest = UseCaseRequest(TaskDeleteUseCaseRequest.newInstance(it))
            useCaseHandler.execute(taskDeleteUseCase, aRequest, object : UseCaseCallback<UseCaseResponse<TaskDeleteUseCaseResponse>> {
                override fun onSuccess(response: UseCaseResponse<TaskDeleteUseCaseResponse>?) {
                    Logger.i(this::class.simpleName ?: "", "No changes made. Auto-created task was deleted.")
                    isTaskDeletedOrSubmitted = true
                }

                override fun onFailure(e: Exception) {
                    Logger.e(this::class.simpleName ?: "", "Failed to delete auto-created task.", e)
                }
            })
        }
    }

    // Asks the session for the current location, passing the remote-config maximum age. If a
    // location comes back, it is stored on the task with its accuracy and time; otherwise a
    // warning is logged and the task is unchanged.
    private fun doAttachLatLong() {
        val currentLocation = sessionPreferences.getCurrentLocation(remoteConfigDataSource.locationMaxAgeInMillis)

        if (currentLocation != null) {
            task?.capturedMobileLocation = AddressEntity(currentLocation.latitude, currentLocation.longitude).apply {
                this.accuracy = currentLocation.accuracy
                this.timestamp = Date(currentLocation.time)
            }
        } else {
            Logger.w(this::class.simpleName ?: "", "No location was captured when photo is captured for attachment.")
        }
    }

    // The direct, non-delta path for an action. It needs an action, a task and a screen, and sends
    // the network availability of that moment along with them.
    private fun executeTaskAtion(action: Action?) {
        if (action != null && task != null && taskScreen != null) {
            val aRequest = ExecuteTaskActionUseCaseRequest(
                    action = action, task = task, taskScreen = taskScreen!!,
                    isNetworkAvailable = HttpUtil.isNetworkAvailable())
            useCaseHandler.execute(executeTaskActionUseCase, UseCaseRequest(aRequest),
                    object : UseCaseCallback<UseCaseResponse<ExecuteTaskActionUseCaseResponse>> {
                        override fun onSuccess(response: UseCaseResponse<ExecuteTaskActionUseCaseResponse>?) {
                            // Nothing happens unless the response carries a task. When it does,
                            // the returned task replaces the local one before any follow-up step
                            // runs.
                            val aAction = response?.responseValue
                            aAction?.task?.let {
                                task = it
                                Logger.d(this::class.simpleName ?: "", "Task update performed. Action = ${action.label}, Task Screen = ${taskScreen?.title}")
                                isActionPerformed = true
                                // Records a device event for the action label, then plays the
                                // success sound.
                                updateAgentLocationOnChangeTaskStatus(action.label)
                                taskDetailView.playSuccessNotificationSound()

                                // An online-only action ends the screen: the task counts as
                                // submitted and the previous screen receives TASK_ACTION_ONLINE
                                // with the action label.
                                if (action.isOnlineOnly && task != null) {
                                    isTaskDeletedOrSubmitted = true
                                    // Shows a warning when the device is offline or the session is
                                    // not logged in online, but navigation still happens.
                                    if (!HttpUtil.isNetworkAvailable() || !sessionPreferences.isLoggedInOnline) {
                                        taskDetailView.showOnlineActionNoNetworkWarningMessage()
                                    }

                                    navigator.showPreviousScreen(mobileTaskId, TaskDetailUpdate.TASK_ACTION_ONLINE, action.label)
                                } else {
                                    // Other actions keep the screen open. The menu is reloaded and
                                    // init() re-renders the task with its new status.
                                    taskDetailView.reloadMenu()
                                    init()
                                }
                            }
                        }

                        override fun onFailure(e: Exception) {
                            Logger.e(this::class.simpleName ?: "", "Error performing action. Cause: ${e}")
                        }
                    })
        } else {
            // Any missing precondition only logs; no error is shown to the user.
            Logger.e(this::class.simpleName ?: "", "Error performing action. Action, task, or task screen is missing.")
        }
    }


    /**
     * Loads all task actions configured for this task's status.
     *
     * @return List of [Action].
     */
    private fun getActions(): List<Action>? {
        // Returns null when the screen or its action list is absent, and an empty list when no
        // action matches. For example, status "Open" with filters ["Open","Started"] and ["Done"]
        // keeps only the first action. An action with a null statusFilter throws.
        return if (taskScreen != null && taskScreen!!.actions != null) {
            val taskActions = taskScreen!!.actions!!
            val actionsForStatus = ArrayList<Action>()
            for (action in taskActions) {
                if (action.statusFilter!!.contains(task?.taskStatus)) {
                    actionsForStatus.add(action)
                }
            }
            actionsForStatus
        } else {
            null
        }
    }

    /**
     * Gets task type.
     * @return 2 when the task screen allows creating tasks, otherwise 1.
     */
    private fun getTaskType(): Int {
        // Throws when taskScreen is null. Callers reach it only after the screen check in
        // onHeaderClicked or while building a save request.
        return if (taskScreen!!.isAllowedToCreateTask)
            2
        else
            1
    }

    // Marks the task as acted on, which onHomeClicked later reports as TASK_ACTION_OFFLINE. It
    // also enables the auto-save message and dispatches a save before handing the action off.
    private fun handleTaskAction(action: Action?) {
        Logger.i(this::class.simpleName ?: "", "Action: {" + action?.label + " triggered for task : {" + task?.taskNumber + "}")
        task?.didPerformAction = true
        showAutoSaveMessage = true
        saveTaskNoRecurse()

        // The captured supportsDeltaSync decides the route: delta sync through syncTask(action),
        // or direct execution.
        if (supportsDeltaSync) {
            syncTask(action)
        } else {
            executeTaskAtion(action)
        }
    }

    // Re-entry point used after every load and every successful non-online action. A failed view
    // load shows an error and skips rendering and attachments.
    private fun init() {
        try {
            loadTaskToView()
        } catch (e: TaskLoadingException) {
            Logger.w(this::class.simpleName ?: "", "load task to view failed", e)
            taskDetailView.showInvalidParamsErrorMessage()
            return
        }

        renderScreen()
        taskAttachmentPresenter.showAttachments()
    }

    /**
     * Load task to view.
     * @throws TaskLoadingException validation exception.
     */
    @Throws(TaskLoadingException::class)
    private fun loadTaskToView() {
        // Each required value is checked in order, and the first one missing throws with its own
        // message, so a null service type stops loading even when the task exists.
        val currentTask = task ?: throw TaskLoadingException("task is null")
        val serviceType = taskServiceType?.name ?: throw TaskLoadingException("service type is null")
        val displayText = currentTask.displayText ?: throw TaskLoadingException("displayText is null")
        val taskStatus = taskStatusService?.findByLabel(currentTask.taskStatus) ?: throw TaskLoadingException("taskStatus label could not be found")

        // Refreshes the pending-update icon on every load.
        checkTaskWithPendingUpdate()

        // Priority is high only when it equals the HighPriority value, and the task counts as
        // scheduled whenever a dispatch date is present.
        val builder = TaskDetailViewModel.Builder()
                .setTaskNumber(currentTask.taskNumber)
                .withDisplayText(displayText)
                .setIsHighPriority(TaskPriority.HighPriority.intValue == currentTask.priority)
                .setIsScheduled(currentTask.dispatchDate != null)
                .setServiceType(serviceType)
                .setTaskStatus(taskStatus)

        // The navigation address is set only when the task supplies a navigable dispatch address
        // through this callback.
        currentTask.executeForNavigableDispatchAddress { address ->
            builder.setNavigationAddress(address)
        }

        val taskDetailViewModel = builder.build()
        // build() can return null, in which case the view keeps its previous content.
        if (taskDetailViewModel != null) {
            taskDetailView.setTask(taskDetailViewModel)
        }
    }

    // Entered from both start() callbacks. It hands the screen to the remarks and attachment
    // presenters, then either creates a task or loads the one for mobileTaskId.
    private fun onTaskScreenLoaded() {
        if (taskScreen != null) {
            remarksPresenter?.taskScreen = taskScreen!!
            taskAttachmentPresenter.onTaskScreenLoaded(taskScreen!!)

            // A screen opened with no task and a service type creates the task, then loads it.
            if (mobileTaskId <= 0 && initialServiceType != null) {
                val createRequest = CreateTaskUseCaseRequest(taskScreen!!.id!!, initialServiceType!!)
                initialServiceType = null
                useCaseHandler.execute(createTaskUseCase, UseCaseRequest(createRequest),
                        { mobileTaskId = it!!.responseValue!!.task.mobileTaskId; onTaskScreenLoaded() },
                        { Logger.e(this::class.simpleName ?: "", "Unable to create task", it); onTaskScreenLoaded() })
                return
            }

            // Loads by mobileTaskId and the archived flag. The order in onSuccess matters: the
            // service type must be set before init(), and the options menu is built last, once the
            // task and type exist.
            val aRequest = LoadTaskUseCaseRequest(mobileTaskId, isArchived)
            useCaseHandler.execute(loadTaskUseCase, UseCaseRequest(aRequest),
                    object : UseCaseCallback<UseCaseResponse<LoadTaskUseCaseResponse>> {
                        override fun onSuccess(response: UseCaseResponse<LoadTaskUseCaseResponse>?) {
                            val aTask = if (response != null && response.responseValue != null)
                                response.responseValue!!.task
                            else null
                            if (aTask != null) {
                                this@TaskDetailPresenter.task = aTask
                                this@TaskDetailPresenter.remarksPresenter?.task = this@TaskDetailPresenter.task
                                this@TaskDetailPresenter.taskAttachmentPresenter.onTaskLoaded(aTask)
                                // Attaches a location only when the stored task has none, so an
                                // existing captured location is never overwritten here.
                                if (aTask.capturedMobileLocation == null) {
                                    doAttachLatLong()
                                }
                                loadTaskServiceType()
                                this@TaskDetailPresenter.init()
                                createOptionsMenu()
                            }
                        }

                        // A load failure tells the user the task does not exist and returns with
                        // NONE.
                        override fun onFailure(e: Exception) {
                            Logger.e(this::class.simpleName ?: "", "Unable to load task " + task?.toLogString() + " " + e.message)
                            taskDetailView.showTaskDoesNotExistErrorMessage(mobileTaskId)
                            navigator.showPreviousScreen(mobileTaskId, TaskDetailUpdate.NONE)
                        }
                    })
        } else {
            // Reached when the task screen could not be loaded or the response had none.
            Logger.e(this::class.simpleName ?: "", "Task screen is null.")
            taskDetailView.showInvalidParamsErrorMessage()
            navigator.showPreviousScreen(mobileTaskId, TaskDetailUpdate.NONE)
        }
    }

    // Called from init() and after every form field update. The date-created row appears only for
    // tasks without a server id and a formattable creation date.
    private fun renderScreen() {
        taskDetailView.showTaskInfoHeader()
        if (isCreatedInMobile) {
            val dateCreated = task?.dateCreated
            if (dateCreated != null) {
                DateTimeUtil.toWebUiDateFormat(dateCreated)?.let {
                    taskDetailView.showDateCreatedContainer(it)
                }
            }
        }

        // Dummy headers must exist before the missing-field pass, because that pass flags only
        // HEADER1 fields.
        createDummyHeader1()
        checkMissingFields()

        if (task?.forms != null) {
            taskDetailView.showHeaderLinks(task?.forms!!)
        }
    }

    private fun loadTaskServiceType() {
        // Requires the task and its service type id to be non-null. The service is queried by that
        // id on every load.
        setTaskServiceType(serviceTypeService.getServiceTypeById(task!!.serviceTypeId!!))
    }

    // Persists the current task through the update use case. On success it posts TaskSavedEvent
    // with the saved task's mobile id; failures are only logged.
    private fun saveTaskNoRecurse() {
        if (task == null) {
            return
        }

        Logger.d(this::class.simpleName ?: "", "Saving task..")

        val request = TaskUpdateUseCase.Request().apply {
            task = this@TaskDetailPresenter.task
            taskScreen = this@TaskDetailPresenter.taskScreen?.url
            taskType = this@TaskDetailPresenter.getTaskType()
            taskType = this@TaskDetailPresenter.taskScreen?.taskType
        }

        useCaseHandler.execute(taskUpdateUseCase, UseCaseRequest(request),
                object : UseCaseCallback<UseCaseResponse<Task>> {
                    override fun onSuccess(response: UseCaseResponse<Task>?) {
                        if (response?.responseValue != null) {
                            Logger.d(this::class.simpleName ?: "", "Saved task: " + task?.toLogString())
                            eventBus.post(TaskSavedEvent(response.responseValue!!.mobileTaskId))
                        }
                    }

                    override fun onFailure(e: Exception) {
                        Logger.e(this::class.simpleName ?: "", "Unable to save task: " + task?.toLogString(), e)
                    }
                })
    }

    /**
     * Set task service type used for task.
     * @param taskServiceType [ServiceType]
     */
    private fun setTaskServiceType(taskServiceType: ServiceType?) {
        // Mirrors the service type into the attachment presenter so both presenters see the same
        // value.
        this.taskServiceType = taskServiceType
        taskAttachmentPresenter.taskServiceType = taskServiceType
    }

    /**
     * Display action result message.
     * @param actionResult - [TaskValidationResult]
     * @param action - [Action]
     */
    private fun showActionResultMessage(actionResult: TaskValidationResult, action: Action) {
        // Kotlin && binds tighter than ||. Without a remark prompt, the action runs directly when
        // tasks are ready for submission or when no mandatory check applies. A mandatory check
        // with errors, or tasks not allowed to submit, shows an error. A mandatory check with
        // missing fields asks for confirmation. Every other case shows the remark prompt.
        val label = action.label

        // Example: an action with neither a mandatory check nor a remark prompt always runs here,
        // whatever the validation result.
        if (actionResult.hasTasksForSubmission() && !action.isPromptRemark
                || !action.isMandatoryCheck && !action.isPromptRemark) {
            handleAction(label!!)
        } else if (actionResult.hasTasksWithErrors() && action.isMandatoryCheck
                || actionResult.hasTasksNotAllowedToBeSubmitted()) {
            val message = taskValidator.buildErrorNotificationMessage(actionResult)
            taskDetailView.showActionErrorMessage(label!!, message)
        } else if (action.isMandatoryCheck && actionResult.hasTasksForMissingFieldsConfirmation()) {
            val message = taskValidator.buildMissingFieldsConfirmationMessage(actionResult)
            taskDetailView.showActionConfirmationMessage(message, label!!, action)
        } else {
            taskDetailView.showPromptRemark(action)
        }
    }

    /**
     * Shows or hides action buttons.
     */
    private fun showHideActionButtons() {

        // Buttons are added only when a screen exists and the task is absent or not archived.
        if (taskScreen != null && (task == null || !task!!.isArchive)) {

            getActions()?.let {
                for (action in it) {
                    // The last argument is true only when the status has at most one action.
                    taskDetailView.addActionButton(
                            action.label!!,
                            action.androidIcon,
                            action.isOnlineOnly,
                            it.size <= 1)
                }
            }
        }
    }

    /**
     * Saves task delta.
     * @param trigger - [SyncTrigger].
     */
    private fun syncTask(trigger: SyncTrigger) {
        // Unlike syncTask(action), this path reads delta-sync support from the session on each
        // call and sends the session's task screen id. On success it only logs; the local task is
        // not replaced.
        Logger.d(withTopic(this::class.simpleName ?: "", "task_sync"), "Save task delta triggered by ${trigger.stringValue} ")
        if (task != null && sessionPreferences.supportsDeltaSync) {
            val request = SyncTaskUseCaseRequest(task = task, syncTrigger = trigger, taskScreenId = sessionPreferences.taskScreenId)
            saveTaskDeltaUseCase?.let {
                useCaseHandler.execute(it, UseCaseRequest(request), {
                    val aUpdatedTask = if (it != null && it.responseValue != null)
                        it.responseValue!!.task
                    else null
                    if (aUpdatedTask != null) {
                        Logger.d(withTopic(this::class.simpleName ?: "", "task_sync"), "Task changes saved successfully. Trigger:${trigger.stringValue}")
                    }
                }, {
                    Logger.e(withTopic(this::class.simpleName ?: "", "task_sync"), "Error saving task changes. Trigger:${trigger.stringValue}, $it")
                }
                )
            }
        } else {
            Logger.d(withTopic(this::class.simpleName ?: "", "task_sync"), "Delta sync is not supported.")
        }
    }

    // With the device-information flag set, the raw action label is sent. Otherwise an event goes
    // out only when the geolocation settings include Start or Submit and the label contains the
    // matching action value. A label matching both sends only Start.
    private fun updateAgentLocationOnChangeTaskStatus(action: String?) {

        val activities = settingsDataSource.geolocationByActivity

        if (isDeviceInformationImplemented) {
            action?.let { updateDeviceEvent(it) }
        } else {
            if (activities.contains(EventStatus.Start.settingsValue) && action!!.contains(EventStatus.Start.actionValue)) {
                updateDeviceEvent(EventStatus.Start)
            } else if (activities.contains(EventStatus.Submit.settingsValue) && action!!.contains(EventStatus.Submit.actionValue)) {
                updateDeviceEvent(EventStatus.Submit)
            }
        }
    }

    // Builds a model with no event status, carrying the action string and the task when there is
    // one.
    private fun updateDeviceEvent(action: String) {
        val userLocationModel = UserLocationModel(null)
        userLocationModel.actionString = action
        task?.let { userLocationModel.addTask(it) }
        useCaseHandler.execute(deviceEventsMonitoringUseCase, UseCaseRequest(userLocationModel))
    }

    // Captures a location first when the action asks for one. If the task status is editable and a
    // task exists, the form fields are validated and showActionResultMessage decides what happens.
    // Otherwise validation is skipped.
    override fun attemptAction(actionLabel: String) {

        val action = taskScreen?.getActionByLabel(actionLabel)
        val selectedAction = action?.label

        if (action != null && action.isCaptureGeolocation) {
            doAttachLatLong()
        }

        if (taskService.isTaskEditable(task?.taskStatus, taskScreen) && task != null) {
            val validateFormFieldAction = ValidateFormFieldsUseCase.Request.newInstance(task!!)

            useCaseHandler.execute(validateFormFieldUseCase, UseCaseRequest(validateFormFieldAction),
                    object : UseCaseCallback<UseCaseResponse<TaskValidationResult>> {
                        override fun onSuccess(response: UseCaseResponse<TaskValidationResult>?) {
                            if (response != null) {
                                val actionResult = response.responseValue
                                Logger.d(this::class.simpleName ?: "", "Validating required fields " +
                                        "for action = " + selectedAction)
                                // The action is re-checked because an unknown label gives null. In
                                // that case the validation result is dropped after logging.
                                action?.let { showActionResultMessage(actionResult, it) }
                            }
                        }

                        override fun onFailure(e: Exception) {
                            Logger.e(this::class.simpleName ?: "", "Error encountered on validating required fields " +
                                    "for action = " + selectedAction + ": " + e)
                        }
                    })
        } else {
            // Without validation, a remark prompt comes first. Otherwise the action runs directly,
            // even when the label was unknown and action is null.
            if (action != null && action.isPromptRemark) {

                taskDetailView.showPromptRemark(action)
            } else {
                handleTaskAction(action)
            }
        }
    }

    // Deletion runs asynchronously, and navigation with DELETE happens immediately without waiting
    // for it.
    override fun cancelTask() {
        deleteTask()
        navigator.showPreviousScreen(mobileTaskId, TaskDetailUpdate.DELETE)
    }

    // The view receives the negation of the use case's Boolean. A null response passes false.
    override fun checkTaskWithPendingUpdate() {
        task?.let {
            val checkTaskWithPendingUpdate = CheckTaskWithPendingUpdateUseCase.Request().apply {
                mobileTaskId = it.mobileTaskId
            }

            useCaseHandler.execute(checkTaskWithPendingUpdateUseCase, UseCaseRequest(checkTaskWithPendingUpdate),
                    onSuccess = {
                        taskDetailView.showIconTaskWithPendingUpdate(it != null && !it.responseValue!!)

                    },
                    onFailure = {
                        Logger.e(this::class.simpleName ?: "", "Unable to get pending task :", it)

                    })
        }
    }

    // Adds a copy of the form under the new title. On success the header links are redrawn from
    // the returned forms and a FormAdded delta is synced; the task's own form list is not replaced
    // here.
    override fun cloneForm(form: Form, newTitle: String) {
        val addFormToTaskAction = AddFormToTaskUseCase.Request(form, task, newTitle)
        useCaseHandler.execute(addFormToTaskUseCase, UseCaseRequest(addFormToTaskAction), object : UseCaseCallback<UseCaseResponse<List<Form>>> {
            override fun onSuccess(response: UseCaseResponse<List<Form>>?) {
                if (response?.responseValue != null) {
                    taskDetailView.showHeaderLinks(response.responseValue!!)
                    syncTask(SyncTrigger.FormAdded)
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(this::class.simpleName ?: "", "Error encountered while copying form: " + form.title + " for task: " + task?.taskNumber, e)
            }
        })
    }

    // Rebuilt after each load, so existing action buttons are cleared first to avoid duplicates.
    override fun createOptionsMenu() {
        if (task == null) {
            return
        }

        taskDetailView.resetActions()

        showHideActionButtons()

        // Check if attachments is enabled.
        val hasAttachments = (taskServiceType != null
                && taskServiceType!!.scanAndAttachmentsEnabled
                && taskService.isTaskEditable(task, taskScreen))


        taskDetailView.showHideAttachmentButtons(hasAttachments)

        // The remarks button defaults to shown when the manifest metadata is absent.
        val showRemarks = manifestMetaDataGetter.getApplicationMetaData(METADATA_SHOW_REMARKS, true)
        taskDetailView.showRemarksButton(showRemarks!!)

        // Cancel is offered only for editable, screen-created tasks that did not come from the
        // web.
        val cancelApplication = task != null
                && !task!!.isFromWeb
                && isApplication
                && isTaskEditable
        taskDetailView.showCancelApplicationBtn(cancelApplication)
    }

    // Unlike attemptAction, an unknown label is ignored here.
    override fun handleAction(actionLabel: String) {
        val action = taskScreen?.getActionByLabel(actionLabel)
        action?.let { handleTaskAction(it) }
    }

    override fun onCancelApplicationClicked() {
        taskDetailView.showCancelApplicationDialog()
    }

    // Re-rendering recomputes missing-field flags after a field changes.
    override fun onFormFieldUpdate() {
        renderScreen()
    }

    // Sets the flags that make onStart reload the task when the forms screen returns.
    override fun onHeaderClicked(position: Int, formHeaderLabel: String) {
        if (taskScreen == null) {
            Logger.w(this::class.simpleName ?: "", "Missing task screen")
            return
        }
        previousScreen = FORM_DETAIL_SCREEN
        hasNavigateFormDetail = true
        task?.let {
            // Forms are editable only when the task is not archived and the task service allows
            // it.
            val isFormEditable = !it.isArchive && taskService.isFormEditable(it, taskScreen)
            navigator.showFormsScreen(it.mobileTaskId, isFormEditable, position, formHeaderLabel, it.taskNumber, getTaskType(), isArchived)
        }
        taskDetailView.setIsHeaderClicked(false)
    }

    // For a newly created task: save when it was edited and drafts are kept; otherwise delete it.
    // Any other task is saved. Example: new, edited, drafts kept gives ADD; existing and edited
    // gives EDIT; new with drafts discarded is deleted and reports NONE.
    override fun onHomeClicked() {
        if (!isTaskLoaded) {
            return
        }
        val currentTask = task

        val newTaskWasCreated = taskDetailSession.lastNewTaskId == mobileTaskId
        val taskWasEdited = taskDetailSession.lastDirtyTaskId == mobileTaskId

        // A newly created task is deleted when drafts are discarded or nothing was edited
        if (newTaskWasCreated) {
            if (taskServiceType?.shouldDiscardDrafts != true && taskWasEdited) {
                // changes were made, save task
                saveTaskNoRecurse()
            } else {
                // drafts are discarded or changes were not made
                deleteTask()
            }
        } else {
            saveTaskNoRecurse()
        }

        // A new task with drafts discarded always reports NONE. Otherwise an untouched task
        // reports TASK_ACTION_OFFLINE if an action ran on it, else NONE.
        val update = if (taskServiceType?.shouldDiscardDrafts != true || !newTaskWasCreated) {
            when {
                newTaskWasCreated && taskWasEdited -> TaskDetailUpdate.ADD
                !newTaskWasCreated && taskWasEdited -> TaskDetailUpdate.EDIT
                task != null && currentTask!!.didPerformAction -> TaskDetailUpdate.TASK_ACTION_OFFLINE
                else -> TaskDetailUpdate.NONE
            }
        } else {
            TaskDetailUpdate.NONE
        }

        // If auto-save was performed, show the task number
        if (showAutoSaveMessage && task != null
                && taskServiceType?.shouldDiscardDrafts != true && task!!.taskNumber != null) {
            taskDetailView.showAutoSaveMessage(task!!.taskNumber!!)
        }

        navigator.showPreviousScreen(mobileTaskId, update)
    }

    override fun onRemarksClicked() {
        navigator.showRemarksScreen()
    }

    // Archived tasks are never reloaded. Other tasks reload only after the forms screen was
    // opened, and the flag is not cleared here, so later onStart calls keep reloading until
    // start() resets it.
    override fun onStart() {
        if (task != null && task!!.isArchive) {
            // Skips reloading if task is archived
            return
        }
        if (hasNavigateFormDetail) {
            // The auto-save message is enabled only when this task is the last one edited in the
            // session.
            showAutoSaveMessage = task != null && task!!.mobileTaskId == taskDetailSession.lastDirtyTaskId
            val request = LoadTaskUseCaseRequest(mobileTaskId, isArchived)
            useCaseHandler.execute(loadTaskUseCase, UseCaseRequest(request), object : UseCaseCallback<UseCaseResponse<LoadTaskUseCaseResponse>> {
                override fun onSuccess(response: UseCaseResponse<LoadTaskUseCaseResponse>?) {
                    val aTask = if (response != null && response.responseValue != null) response.responseValue!!.task else null
                    if (aTask != null) {
                        // init() runs after the field is replaced, so it renders aTask.
                        taskAttachmentPresenter.onTaskLoaded(aTask)
                        remarksPresenter?.task = aTask
                        this@TaskDetailPresenter.task = aTask
                        init()
                    } else {
                        Logger.e(this::class.simpleName ?: "", "No task loaded.")
                    }
                }


                override fun onFailure(e: Exception) {
                    Logger.e(this::class.simpleName ?: "", "Unable to load task " + task?.toLogString() + " " + e.message)
                    // Same failure handling as the first load: an error message, then back with
                    // NONE.
                    taskDetailView.showTaskDoesNotExistErrorMessage(mobileTaskId)
                    navigator.showPreviousScreen(mobileTaskId, TaskDetailUpdate.NONE)
                }
            })
        }
    }

    // Pairs the session's last downloaded attachment id with the local file path. On success the
    // attachment list is reloaded with the updated attachment.
    override fun onVideoAttachmentDownload(path: String) {

        val request = UpdateAttachmentMobileFileNameUseCase.Request().apply {
            attachmentId = taskDetailSession.lastDownloadedAttachmentId
            mobileFileName = path
        }

        useCaseHandler.execute(updateAttachmentMobileFileNameUseCase, UseCaseRequest(request), object : UseCaseCallback<UseCaseResponse<TaskAttachment>> {
            override fun onSuccess(response: UseCaseResponse<TaskAttachment>?) {
                val taskAttachment = if (response != null) response.responseValue else null

                taskAttachmentPresenter.reloadAttachments(taskAttachment!!)
            }


            override fun onFailure(e: Exception) {
                Logger.e(this::class.simpleName ?: "", "Updating of Task Attachment Mobile File Name failed " + e.message, e)
            }
        })
    }

    // While transcoding, the home button, the back button and the action menu items are disabled,
    // and they are re-enabled when it ends. The label hash is passed only when exactly one action
    // exists; with two or more actions it stays 0.
    override fun onVideoTranscodeProgress(isTranscoding: Boolean) {
        val taskActions = getActions()
        var taskActionLabel = 0 // Hashcode
        if (taskActions != null && taskActions.size == 1) {
            taskActionLabel = taskActions[0].label?.hashCode() ?: 0
        }
        navigator.enableActionBarHomeButton(!isTranscoding)
        navigator.enablePhysicalBackButton(!isTranscoding)
        intentFileResultHandlerView.showActionMenuItems(!isTranscoding, taskActionLabel)
    }

    // Counterpart of cloneForm: redraws the header links from the returned forms and syncs a
    // FormDeleted delta.
    override fun removeForm(form: Form) {
        task?.let {
            val removeForm = RemoveFormFromTaskuseCase.Request(form, it)
            useCaseHandler.execute(removeFormFromTaskUseCase, UseCaseRequest(removeForm), object : UseCaseCallback<UseCaseResponse<List<Form>>> {
                override fun onSuccess(response: UseCaseResponse<List<Form>>?) {
                    if (response?.responseValue != null) {
                        taskDetailView.showHeaderLinks(response.responseValue!!)
                        syncTask(SyncTrigger.FormDeleted)
                    }
                }

                override fun onFailure(e: Exception) {
                    Logger.e(this::class.simpleName ?: "", "Error encountered while removing form: " + form.title + " for task: " + task?.taskNumber + "  ", e)
                }
            })
        }
    }

    // Must be set before start()'s screen load finishes for onTaskScreenLoaded to create a task.
    override fun setInitialServiceType(serviceTypeId: String) {
        this.initialServiceType = serviceTypeId
    }

    // The notification list is reopened only when the screen came from it; otherwise the previous
    // screen receives TASK_ACTION_OFFLINE.
    override fun showHomeScreen() {
        if (isFromNotificationList) {
            navigator.showNotificationScreen()
        } else {
            navigator.showPreviousScreen(mobileTaskId, TaskDetailUpdate.TASK_ACTION_OFFLINE)
        }
    }

    // Resets the per-visit flags, then loads the session's task screen. Both success and failure
    // continue into onTaskScreenLoaded; a failure leaves taskScreen at its previous value.
    override fun start() {
        hasNavigateFormDetail = false
        showAutoSaveMessage = false

        sessionPreferences.taskScreenId?.also {
            val request = GetTaskScreenUseCaseRequestValue(it)
            useCaseHandler.execute(getTaskScreenUseCase, UseCaseRequest(request),
                    {
                        taskScreen = it?.responseValue?.taskScreen
                        onTaskScreenLoaded()
                    },
                    {
                        Logger.e(this::class.simpleName ?: "", "Could not load task screen", it)
                        onTaskScreenLoaded()
                    })
        } ?: run {
            // Without a screen id nothing loads, and only an error is logged.
            Logger.e(this::class.simpleName ?: "", "Current task screen is null")
        }
    }

    // Marking the task submitted first makes stop() post TaskChangedEvent and skip the save
    // events. The menu hash follows the same single-action rule as onVideoTranscodeProgress.
    override fun startTaskUpload() {
        isTaskDeletedOrSubmitted = true
        val taskActions = getActions()
        var taskActionLabel = 0 // Hashcode
        if (taskActions != null && taskActions.size == 1) {
            taskActionLabel = taskActions[0].label?.hashCode() ?: 0
        }
        intentFileResultHandlerView.enableActionMenuItems(true, taskActionLabel)

        navigator.invokeTaskUploadService()
    }

    // Posts events only; no save is dispatched here. Archived tasks post nothing.
    override fun stop() {
        if (task != null && task!!.isArchive) {
            // No changes if task is archived
            return
        }

        val taskWasEdited = taskDetailSession.lastDirtyTaskId == mobileTaskId
        val newTaskWasCreated = taskDetailSession.lastNewTaskId == mobileTaskId

        // An edited existing task that was neither deleted nor submitted, and is still editable,
        // gets a TaskSavedEvent and the auto-save message.
        if (!isTaskDeletedOrSubmitted && isTaskEditable && taskWasEdited && !newTaskWasCreated) {
            // save task only when it is edited
            if (taskWasEdited) {
                showAutoSaveMessage = true
                eventBus.post(TaskSavedEvent(mobileTaskId))
            }
        }

        // Deletion, submission or a performed action each produce a TaskChangedEvent.
        if (isTaskDeletedOrSubmitted || (isActionPerformed)) {
            eventBus.post(TaskChangedEvent())
        }

        // If task is newly created and not deleted, send new tasks event
        if (newTaskWasCreated && taskWasEdited && task != null && !isTaskDeletedOrSubmitted) {
            if (taskServiceType?.shouldDiscardDrafts !=
                    true) {
                eventBus.post(NewTaskCreatedEvent(task!!))
                eventBus.post(TaskSavedEvent(mobileTaskId))
            }
        }
    }

    // Ignored when there is no task. The result is only logged, and the view is not refreshed
    // here.
    override fun updateTaskRemark(message: String) {
        val currentTask = task ?: return

        val aUpdateTaskRemark = AddRemarksUseCase.Request(message, null, currentTask)

        useCaseHandler.execute(addRemarksUseCase, UseCaseRequest(aUpdateTaskRemark), object : UseCaseCallback<UseCaseResponse<Remark>> {
            override fun onSuccess(response: UseCaseResponse<Remark>?) {
                Logger.i(this::class.simpleName ?: "", "Successfully added remark")
            }

            override fun onFailure(e: Exception) {
                Logger.e(this::class.simpleName ?: "", "Error adding remark for task :" + task?.taskNumber, e)
            }
        })
    }

    // The two var constants have private setters, so code outside can read them but not change
    // them.
    companion object {
        val TAG: String = TaskDetailPresenter::class.java.simpleName
        var FORM_DETAIL_SCREEN = "formDetails"
            private set
        var METADATA_SHOW_REMARKS = "showRemarks"
            private set
    }

    // Sends a status-based event. Unlike the string overload, it requires a task and throws when
    // there is none.
    private fun updateDeviceEvent(status: EventStatus) {
        val userLocationModel = UserLocationModel(status)
        userLocationModel.addTask(task!!)
        useCaseHandler.execute(deviceEventsMonitoringUseCase, UseCaseRequest(userLocationModel))
    }

    // The delta route for actions. It uses the constructor's sync use case with taskScreen.id,
    // while syncTask(trigger) uses the session's screen id.
    private fun syncTask(action: Action?) {
        val aRequest = SyncTaskUseCaseRequest(action = action, task = task, taskScreenId = taskScreen?.id)
        useCaseHandler.execute(syncTaskUseCase, UseCaseRequest(aRequest),
                object : UseCaseCallback<UseCaseResponse<ExecuteTaskActionUseCaseResponse>> {

                    override fun onSuccess(response: UseCaseResponse<ExecuteTaskActionUseCaseResponse>?) {
                        val aAction = response?.responseValue
                        // Success handling matches executeTaskAtion, except that a null action is
                        // tolerated and never takes the online-only branch.
                        aAction?.task?.let {
                            task = it

                            Logger.d(this::class.simpleName ?: "", "Task update performed. Action = ${action?.label}, Task Screen = ${taskScreen?.title}")
                            isActionPerformed = true
                            updateAgentLocationOnChangeTaskStatus(action?.label)
                            taskDetailView.playSuccessNotificationSound()

                            if (action != null && action.isOnlineOnly && task != null) {
                                isTaskDeletedOrSubmitted = true
                                if (!HttpUtil.isNetworkAvailable() || !sessionPreferences.isLoggedInOnline) {
                                    taskDetailView.showOnlineActionNoNetworkWarningMessage()
                                }

                                // The previous screen receives TASK_ACTION_ONLINE with the action
                                // label; init() is not run on this branch.
                                navigator.showPreviousScreen(mobileTaskId, TaskDetailUpdate.TASK_ACTION_ONLINE, action.label)
                            } else {
                                taskDetailView.reloadMenu()
                                init()
                            }
                        }
                    }

                    override fun onFailure(e: Exception) {
                        Logger.e(this::class.simpleName ?: "", "Error encountered while syncing task. Cause: ${e}")
                    }
                })

    }
}
