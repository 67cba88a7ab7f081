/*
 * Builds the app's data sources and use cases on demand, and the object itself caches nothing.
 * Each call reads the shared session values, uses the agent id to open the per-agent OrmLite DAO
 * factory, wraps the needed DAOs in local sources or repositories, and passes those into a use
 * case. Settings, remote config, files and the web service are built without an agent id. When an
 * agent-scoped piece is missing, a provider returns null, throws through a non-null assertion, or
 * returns a use case that reports failure, depending on the provider. The DeltaSync bit of the
 * session's compatibility flags picks v2 over legacy create, download, load, delete, sync, undo,
 * archive and history implementations.
 */
package com.cynovio.holmes.util

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.api.model.MobileNumberOtpResponseModel
import com.cynovio.holmes.broadcast.GoogleEventBus
import com.cynovio.holmes.commons.data.source.executor.CallbackExecutor
import com.cynovio.holmes.commons.data.source.remote.RetrofitRequestManager
import com.cynovio.holmes.commons.device.AndroidDeviceService
import com.cynovio.holmes.commons.device.DeviceService
import com.cynovio.holmes.commons.security.AESCryptor
import com.cynovio.holmes.commons.security.DESCryptor
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.dao.DaoFactory
import com.cynovio.holmes.dao.ormlite.OrmLiteDaoFactory
import com.cynovio.holmes.dao.ormlite.auth.AuthOrmLiteDaoFactory
import com.cynovio.holmes.dao.ormlite.refdata.RefDataOrmLiteDaoFactory
import com.cynovio.holmes.data.source.AddressDataSource
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.data.source.DataLogDataSource
import com.cynovio.holmes.data.source.DeviceEventDataSource
import com.cynovio.holmes.data.source.DeviceEventRepository
import com.cynovio.holmes.data.source.FieldDataSource
import com.cynovio.holmes.data.source.FileDataSource
import com.cynovio.holmes.data.source.FormDataSource
import com.cynovio.holmes.data.source.MessageDataSource
import com.cynovio.holmes.data.source.MessageRepository
import com.cynovio.holmes.data.source.NotificationDataSource
import com.cynovio.holmes.data.source.PasswordPolicyDataSource
import com.cynovio.holmes.data.source.PasswordPolicyRepository
import com.cynovio.holmes.data.source.PhotoDataSource
import com.cynovio.holmes.data.source.RemarkDataSource
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.RemoteConfigRepository
import com.cynovio.holmes.data.source.ServiceGroupDataSource
import com.cynovio.holmes.data.source.ServiceGroupRepository
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.ServiceTypeRepository
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.data.source.TaskActionUpdateDetailRepository
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.data.source.TaskListDisplayConfigDataSource
import com.cynovio.holmes.data.source.TaskListDisplayConfigRepository
import com.cynovio.holmes.data.source.TaskRepository
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.data.source.TaskScreenRepository
import com.cynovio.holmes.data.source.TaskSnapshotDataSource
import com.cynovio.holmes.data.source.TaskStatusDataSource
import com.cynovio.holmes.data.source.TaskStatusLogDataSource
import com.cynovio.holmes.data.source.TaskStatusLogRepository
import com.cynovio.holmes.data.source.TaskStatusRepository
import com.cynovio.holmes.data.source.TemplateDataSource
import com.cynovio.holmes.data.source.TemplateFieldDataSource
import com.cynovio.holmes.data.source.UpdateTaskModelDataSource
import com.cynovio.holmes.data.source.UpdateTaskModelRepository
import com.cynovio.holmes.data.source.UserContactDataSource
import com.cynovio.holmes.data.source.UserContactRepository
import com.cynovio.holmes.data.source.UserExtraFieldDataSource
import com.cynovio.holmes.data.source.UsersDataSource
import com.cynovio.holmes.data.source.UsersRepository
import com.cynovio.holmes.data.source.WebViewDataSource
import com.cynovio.holmes.data.source.WebViewRepository
import com.cynovio.holmes.data.source.local.AddressLocalDataSource
import com.cynovio.holmes.data.source.local.AttachmentLocalDataSource
import com.cynovio.holmes.data.source.local.DataLogLocalDataSource
import com.cynovio.holmes.data.source.local.DeviceEventLocalDataSource
import com.cynovio.holmes.data.source.local.DeviceEventRemoteDataSource
import com.cynovio.holmes.data.source.local.FieldLocalDataSource
import com.cynovio.holmes.data.source.local.FileLocalDataSource
import com.cynovio.holmes.data.source.local.FormLocalDataSource
import com.cynovio.holmes.data.source.local.MessageLocalDataSource
import com.cynovio.holmes.data.source.local.NotificationLocalDataSource
import com.cynovio.holmes.data.source.local.PasswordPolicyLocalDataSource
import com.cynovio.holmes.data.source.local.PhotoLocalDataSource
import com.cynovio.holmes.data.source.local.RemarkLocalDataSource
import com.cynovio.holmes.data.source.local.ServiceGroupLocalDataSource
import com.cynovio.holmes.data.source.local.ServiceTypeLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.data.source.local.TaskActionUpdateDetailLocalDataSource
import com.cynovio.holmes.data.source.local.TaskDetailSessionLocalDataSource
import com.cynovio.holmes.data.source.local.TaskListDisplayConfigLocalDataSource
import com.cynovio.holmes.data.source.local.TaskLocalDataSource
import com.cynovio.holmes.data.source.local.TaskScreenLocalDataSource
import com.cynovio.holmes.data.source.local.TaskSnapshotLocalDataSource
import com.cynovio.holmes.data.source.local.TaskStatusLocalDataSource
import com.cynovio.holmes.data.source.local.TaskStatusLogLocalDataSource
import com.cynovio.holmes.data.source.local.TemplateFieldLocalDataSource
import com.cynovio.holmes.data.source.local.TemplateLocalDataSource
import com.cynovio.holmes.data.source.local.UpdateTaskModelLocalDataSource
import com.cynovio.holmes.data.source.local.UserContactLocalDataSource
import com.cynovio.holmes.data.source.local.UserExtraFieldLocalDataSource
import com.cynovio.holmes.data.source.local.UsersLocalDataSource
import com.cynovio.holmes.data.source.local.WebViewLocalDataSource
import com.cynovio.holmes.data.source.local.ireport.SessionLocalDataSource
import com.cynovio.holmes.data.source.remote.FirebaseRemoteConfigDataSource
import com.cynovio.holmes.data.source.remote.MessageRemoteDataSource
import com.cynovio.holmes.data.source.remote.PasswordPolicyRemoteDataSource
import com.cynovio.holmes.data.source.remote.TaskRemoteDataSource
import com.cynovio.holmes.data.source.remote.UpdateTaskModelRemoteDataSource
import com.cynovio.holmes.data.source.remote.UserContactRemoteDataSource
import com.cynovio.holmes.data.source.remote.UsersRemoteDataSource
import com.cynovio.holmes.data.source.remote.web.MPowerWebService
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.datetime.domain.usecase.CheckDeviceTimeSettingsUseCase
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.domain.usecase.AddAttachmentUseCase
import com.cynovio.holmes.domain.usecase.GetAllAttachmentByTaskIdUseCase
import com.cynovio.holmes.domain.usecase.GetAllWebViewUseCase
import com.cynovio.holmes.domain.usecase.HeartbeatUseCase
import com.cynovio.holmes.domain.usecase.RequestMobileNumberOtpOnlineUseCase
import com.cynovio.holmes.domain.usecase.RequestMobileNumberOtpViaSmsUseCase
import com.cynovio.holmes.domain.usecase.UpdateAttachmentMobileFileNameUseCase
import com.cynovio.holmes.domain.usecase.ValidateMobileNumberOtpUseCase
import com.cynovio.holmes.domain.usecase.auth.ChangePasswordUseCase
import com.cynovio.holmes.domain.usecase.auth.GetPasswordPolicyUseCase
import com.cynovio.holmes.domain.usecase.auth.LoginUseCase
import com.cynovio.holmes.domain.usecase.config.CheckConfigUpdateUseCase
import com.cynovio.holmes.domain.usecase.config.CheckRefDataUpdateUseCase
import com.cynovio.holmes.domain.usecase.config.ConfigDownloadUseCase
import com.cynovio.holmes.domain.usecase.deviceevent.ConvertAgentGeolocationToDeviceEventUseCase
import com.cynovio.holmes.domain.usecase.deviceevent.DeviceEventSyncUseCase
import com.cynovio.holmes.domain.usecase.deviceevent.DeviceEventsMonitoringUseCase
import com.cynovio.holmes.domain.usecase.fcm.RegisterFcmToWebUseCase
import com.cynovio.holmes.domain.usecase.form.AddAttachmentToFormFieldUseCase
import com.cynovio.holmes.domain.usecase.form.AddFieldsToFormUseCase
import com.cynovio.holmes.domain.usecase.form.AddFormToTaskUseCase
import com.cynovio.holmes.domain.usecase.form.DeleteFieldsFromFormUseCase
import com.cynovio.holmes.domain.usecase.form.RemoveFormFromTaskuseCase
import com.cynovio.holmes.domain.usecase.form.SaveFormFieldsUseCase
import com.cynovio.holmes.domain.usecase.form.TaskUpdateUseCase
import com.cynovio.holmes.domain.usecase.form.ValidateFormFieldsUseCase
import com.cynovio.holmes.domain.usecase.message.DeleteAllReadMessageUseCase
import com.cynovio.holmes.domain.usecase.message.DownloadContactsUseCase
import com.cynovio.holmes.domain.usecase.message.GetAllUnreadMessagesUseCase
import com.cynovio.holmes.domain.usecase.message.MessagePollUseCase
import com.cynovio.holmes.domain.usecase.message.MessageSendingUseCase
import com.cynovio.holmes.domain.usecase.notification.GetAllNotificationUseCase
import com.cynovio.holmes.domain.usecase.notification.MarkAllDownloadErrorAsReadUseCase
import com.cynovio.holmes.domain.usecase.notification.PurgeNotificationUseCase
import com.cynovio.holmes.domain.usecase.remarks.AddRemarksUseCase
import com.cynovio.holmes.domain.usecase.remarks.GetAllRemarksUseCase
import com.cynovio.holmes.domain.usecase.security.CheckRootedDeviceUseCase
import com.cynovio.holmes.domain.usecase.task.AttachTaskCountToTaskScreensUseCase
import com.cynovio.holmes.domain.usecase.task.CheckTaskWithPendingUpdateUseCase
import com.cynovio.holmes.domain.usecase.task.CreateTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.CreateTaskUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.GetAllActiveTaskBySearchQueryUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllActiveTaskByServiceGroupUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllActiveTaskUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllHistoryTaskUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllPendingSubmitTaskUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllServiceGroupUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllServiceTypeUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllTaskWithPendingUpdateUseCase
import com.cynovio.holmes.domain.usecase.task.GetAttachmentUseCase
import com.cynovio.holmes.domain.usecase.task.LoadTaskListUseCase
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.SaveTaskDeltaUseCase
import com.cynovio.holmes.domain.usecase.task.SyncTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.TaskToTaskListItemViewModelTransformer
import com.cynovio.holmes.domain.usecase.task.UpdateTaskDisplayTextUseCase
import com.cynovio.holmes.domain.usecase.task.action.ExecuteTaskActionUseCase
import com.cynovio.holmes.domain.usecase.task.action.ExecuteTaskActionUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.action.ExecuteTaskActionUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.archive.TaskArchiveUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.archive.v2.TaskArchiveUseCase
import com.cynovio.holmes.domain.usecase.task.create.v2.CreateTaskUseCase
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.delete.v2.TaskDeleteUseCase
import com.cynovio.holmes.domain.usecase.task.download.TaskDownloadUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.download.v2.TaskDownloadUseCase
import com.cynovio.holmes.domain.usecase.task.load.LoadTaskUseCase
import com.cynovio.holmes.domain.usecase.task.undo.UndoActionUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.undo.v2.UndoActionUseCase
import com.cynovio.holmes.domain.usecase.task.upload.TaskUploadUseCase
import com.cynovio.holmes.domain.usecase.task.upload.TaskUploadUseCaseResponse
import com.cynovio.holmes.domain.usecase.taskscreen.GetAllTaskScreenUseCase
import com.cynovio.holmes.domain.usecase.taskscreen.GetTaskScreenUseCase
import com.cynovio.holmes.domain.usecase.taskscreen.GetTaskScreenUseCaseType
import com.cynovio.holmes.domain.usecase.version.CheckVersionUseCase
import com.cynovio.holmes.location.data.source.LocationDataSource
import com.cynovio.holmes.location.domain.usecase.CheckDeviceLocationSettingsUseCase
import com.cynovio.holmes.model.TaskValidationResult
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.presentation.DeviceEventDelegate
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.presentation.taskdetail.model.FormSectionModel
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.service.PhotoService
import com.cynovio.holmes.service.ServiceInvoker
import com.cynovio.holmes.service.ServiceTypeService
import com.cynovio.holmes.service.intent.TaskPurgeIntentService
import com.cynovio.holmes.service.refdata.RefDataColumnService
import com.cynovio.holmes.service.refdata.RefDataSearchUseCase
import com.cynovio.holmes.service.refdata.RefDataValueService
import com.cynovio.holmes.task.domain.usecase.DeleteAttachmentRequest
import com.cynovio.holmes.task.domain.usecase.DeleteAttachmentUseCase
import com.cynovio.holmes.taskarchive.data.source.TaskArchiveDataSource
import com.cynovio.holmes.taskarchive.data.source.TaskArchiveLocalDataSource
import com.cynovio.holmes.taskarchive.data.source.TaskArchiveRepository
import com.cynovio.holmes.taskarchive.domain.model.TaskArchive
import com.cynovio.holmes.taskarchive.domain.usecase.DeleteTaskArchiveUseCase
import com.cynovio.holmes.taskarchive.domain.usecase.DeleteTaskArchiveUseCaseRequest
import com.cynovio.holmes.taskarchive.domain.usecase.GetAllHistoryRequest
import com.cynovio.holmes.taskarchive.domain.usecase.GetAllHistoryUseCase
import com.cynovio.holmes.taskarchive.domain.util.TaskArchiveCreator
import com.cynovio.holmes.taskarchive.service.TaskArchivePurgeService
import com.cynovio.holmes.validator.TaskValidator
import java.util.concurrent.Executor

/**
 * Providing Datasources instance
 */
object InjectionCore {
    /**
     * Takes two DAOs from one factory, the attachment DAO and the address DAO, and also passes the
     * context to the local source. The load, delete and delta sync providers, and the attachment
     * use case providers that take no context, call it with no argument and so rely on the default
     * context.
     */
    fun provideAttachmentDataSource(context: Context = LocationAwareApplication.context): AttachmentDataSource? {

        // Attachments are stored per agent, so without an agent id there is no database to open
        // and null is returned. The default context lets callers that have no context at hand use
        // this provider.
        return if (InjectionCore.provideSessionValuesDataSource().agentId != null) {
            // The result is null if the factory, the attachment DAO or the address DAO is missing.
            // Callers must handle null rather than expect a partly built source.
            InjectionCore.getDaoFactory(context)?.let { daoFactory ->
                daoFactory.taskAttachmentDao?.let { taskAttachmentDao ->
                    daoFactory.addressDao
                            ?.let { AttachmentLocalDataSource(context, taskAttachmentDao, it) }
                }
            }
        }else {
            null
        }

    }

    // Don't provide datasource if agentId is null
    fun provideFieldDataSource(): FieldDataSource? {
        // The agent id picks the per-agent database, so a null id gives null instead of a source
        // bound to no database.
        val agentId = provideSessionValuesDataSource().agentId
        return if (agentId != null) {
            OrmLiteDaoFactory.getInstance(LocationAwareApplication.getContext(), agentId)?.let {
                // The inner it shadows the factory and names the field DAO.
                it.fieldDao?.let {
                    FieldLocalDataSource(it)
                }
            }
        } else {
            null
        }
    }

    /**
     * Private, and only the device event sync, monitoring and geolocation conversion providers use
     * it. The lambda parameter named deviceEventDao holds the factory, and deviceDao holds the
     * DAO. The remote source uses provideWebService, so the web service dependencies are built
     * only once the DAO is found.
     */
    private fun provideDeviceEventDataSource(): DeviceEventDataSource? {
        // A null agent id, factory or device event DAO gives null. The repository is obtained
        // through getInstance, so repeated calls go through that shared entry point.
        return provideSessionValuesDataSource().agentId?.let { agentId ->
            OrmLiteDaoFactory.getInstance(LocationAwareApplication.getContext(), agentId)
                    ?.let { deviceEventDao ->
                        deviceEventDao.deviceEventDao?.let { deviceDao ->
                            DeviceEventRepository.getInstance(DeviceEventLocalDataSource(deviceDao),
                                    DeviceEventRemoteDataSource(provideWebService()))
                        }
                    }
        }
    }

    /**
     * Needs seven DAOs from one factory: task, form, field, remark, attachment, address and photo.
     * The first null ends the chain with null. So with no agent, or with any one DAO missing,
     * every task-based use case goes to its other branch. Most use case providers below call this
     * one, and some call it twice in one build.
     */
    fun provideTaskDataSource(context: Context): TaskDataSource? {

        // The agent id is checked here and again inside getDaoFactory. Both checks give null when
        // there is no agent.
        return if (provideSessionValuesDataSource().agentId != null) {
            // Here dao is the factory, and each nested let takes one DAO from it.
            getDaoFactory(context)?.let { dao ->
                dao.taskDao?.let { taskDao ->
                    dao.formDao?.let { formDao ->
                        dao.fieldDao?.let { fieldDao ->
                            dao.remarkDao?.let { remarkDao ->
                                dao.taskAttachmentDao?.let { taskAttachmentDao ->
                                    dao.addressDao?.let { addressDao ->
                                        dao.photoDao?.let { photoDao ->
                                            TaskRepository.getInstance(
                                                    TaskLocalDataSource(taskDao, formDao, fieldDao, remarkDao, taskAttachmentDao, addressDao, photoDao),
                                                    TaskRemoteDataSource(provideWebService()))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            //There is no need to have a empty datasource. just return null.
            null
        }
    }

    /**
     * Reads the DeltaSync bit from the session's appCompatFlags on every access, so each provider
     * sees the current session. For example, flags of 0b0110 with a DeltaSync flag of 0b0010 give
     * true, and flags of 0 give false.
     */
    private val supportsDeltaSync: Boolean
        get() = (provideSessionValuesDataSource().appCompatFlags and AppCompatFlags.DeltaSync.flag) != 0

    /**
     * Follows the same null chain as the field provider: agent id, then factory, then photo DAO.
     * The legacy and v2 upload, delete and delta sync providers need it, and a null here keeps
     * each of them off the branch that builds its real use case.
     */
    fun providePhotoDataSource(): PhotoDataSource? {
        val agentId = provideSessionValuesDataSource().agentId
        return if (agentId != null) {
            OrmLiteDaoFactory.getInstance(LocationAwareApplication.getContext(), agentId)?.let {
                it.photoDao?.let {
                    PhotoLocalDataSource(it)
                }
            }
        } else {
            null
        }
    }

    /**
     * In this method formDao and fieldDao name factory instances, while formDatabase and
     * fieldDatabase name the DAOs. Task update, display text, v2 load, delta sync and the add and
     * remove form providers use it.
     */
    fun provideFormDataSource(): FormDataSource? {
        val agentId = provideSessionValuesDataSource().agentId
        return if (agentId != null) {
            // The factory for the same agent is requested twice, once for the form DAO and once
            // for the field DAO. Both must be non-null for a source to be built.
            OrmLiteDaoFactory.getInstance(LocationAwareApplication.getContext(), agentId)?.let { formDao ->
                formDao.formDao?.let { formDatabase ->
                    OrmLiteDaoFactory.getInstance(LocationAwareApplication.getContext(), agentId)?.let { fieldDao ->
                        fieldDao.fieldDao?.let { fieldDatabase ->
                            FormLocalDataSource(formDatabase, fieldDatabase)
                        }
                    }
                }
            }
        } else {
            null
        }
    }

    /**
     * When TaskEventSyncingUseCaseFallback is returned, the caller's callback receives onFailure
     * instead of a Boolean, so callers need a failure path for the no-agent case.
     */
    fun provideTaskEventSyncingUseCase(): UseCase<UseCaseRequest<CheckTaskWithPendingUpdateUseCase.Request>, UseCaseResponse<Boolean>> {
        // When there is no update-model source, for example with no agent, a no-op use case is
        // returned so callers never receive null.
        return provideUpdateTaskModelDataSource()?.let { updateTaskModelDataSource ->
            CheckTaskWithPendingUpdateUseCase(updateTaskModelDataSource)
        } ?: TaskEventSyncingUseCaseFallback()
    }

    /**
     * Builds a new PhotoService on every call; nothing is kept here.
     */
    fun providePhotoService(): PhotoService {
        return PhotoService()
    }

    /**
     * Declared as GetTaskScreenUseCaseType. A new GetTaskScreenUseCase is built with no arguments
     * on each call.
     */
    fun provideGetTaskScreenUseCase(): GetTaskScreenUseCaseType {
        return GetTaskScreenUseCase()
    }

    fun provideTaskSnapshotDataSource(): TaskSnapshotDataSource {
        // Requires a logged-in agent and a snapshot DAO. If either is missing, the non-null
        // assertion throws NullPointerException instead of returning a value.
        return provideTaskSnapshotDataSourceOrNull()!!
    }

    /**
     * The download, load, delete, delta sync and undo providers use this form and test the result,
     * so a missing snapshot DAO selects another branch there instead of throwing. With no agent,
     * getDaoFactory returns null and the DAO is never looked up.
     */
    private fun provideTaskSnapshotDataSourceOrNull(): TaskSnapshotDataSource? {
        return getDaoFactory(LocationAwareApplication.context)?.taskSnapshotDao?.let { TaskSnapshotLocalDataSource(it) }
    }

    fun provideTaskArchiveDataSource(): TaskArchiveDataSource {
        // Needs no agent id and no DAO factory, so this source is available even before login.
        val localDataSource = TaskArchiveLocalDataSource()
        return TaskArchiveRepository(localDataSource)
    }

    /**
     * All three agent-scoped sources are fetched with the caller's context and resolve from the
     * same per-agent factory, so with no agent they are all null together.
     */
    fun provideExecuteTaskActionUseCase(context: Context): UseCase<UseCaseRequest<ExecuteTaskActionUseCaseRequest>, UseCaseResponse<ExecuteTaskActionUseCaseResponse>> {
        val taskDataSource = provideTaskDataSource(context)
        val taskStatusLogDataSource = provideTaskStatusLogDataSource(context)
        val updateTaskDataSource = provideTaskActionUpdateDetailDataSource(context)

        // All three agent-scoped sources must resolve. Otherwise the empty use case is returned,
        // so a caller with no session still gets a usable object.
        return if (taskDataSource != null && taskStatusLogDataSource != null && updateTaskDataSource != null) {
            // The action-detail source goes second and the status-log source third, which is the
            // reverse of the order they are fetched in above. Service type, session values and
            // remote config are fetched only here. Their providers have non-null types, so they
            // are not part of the check.
            ExecuteTaskActionUseCase(taskDataSource,
                    updateTaskDataSource,
                    taskStatusLogDataSource,
                    provideServiceTypeDataSource(),
                    provideSessionValuesDataSource(),
                    provideRemoteConfigDataSource())
        } else
            InjectionCoreProvideExecuteTaskActionUseCase()
    }

    /**
     * The task and template sources decide between a real creator and the
     * InjectionCoreProvideCreateTaskUseCase instance. The delta sync bit then decides which
     * creator is built. Task screen, service type, detail session and validator all come from
     * non-null providers.
     */
    fun provideCreateTaskUseCase(context: Context): UseCase<UseCaseRequest<CreateTaskUseCaseRequest>, UseCaseResponse<CreateTaskUseCaseResponse>> {
        val taskDataSource = provideTaskDataSource(context)
        val templateDataSource = provideTemplateDataSource(context)
        val taskScreenDataSource = provideTaskScreenDataSource()
        val serviceTypeDataSource = provideServiceTypeDataSource()
        // This computes the same value as the supportsDeltaSync property, read once here for this
        // call.
        val supportsDeltaSync = (provideSessionValuesDataSource().appCompatFlags and AppCompatFlags.DeltaSync.flag) != 0
        // The no-argument overload calls TaskDetailSessionLocalDataSource.getInstance() without a
        // context.
        val taskDetailSessionDataSource = provideTaskDetailSessionDataSource()
        // provideTaskValidator builds its own service-type source, separate from the one fetched
        // above.
        val taskValidator = provideTaskValidator(context)
        // Delta sync plus the task and template sources select the v2 creator. Without delta sync,
        // the same two sources select the legacy creator, which takes its arguments in a different
        // order.
        return if (supportsDeltaSync && taskDataSource != null && templateDataSource != null) {
            // The v2 creator takes the serviceTypeDataSource local, while the legacy creator below
            // calls provideServiceTypeDataSource again.
            CreateTaskUseCase(taskDataSource,
                    serviceTypeDataSource,
                    templateDataSource,
                    taskScreenDataSource,
                    taskDetailSessionDataSource,
                    provideSessionValuesDataSource(),
                    provideRemoteConfigDataSource(),
                    taskValidator)
        } else if (taskDataSource != null && templateDataSource != null) {
            com.cynovio.holmes.domain.usecase.task.create.CreateTaskUseCase(provideSessionValuesDataSource(),
                    provideRemoteConfigDataSource(),
                    taskDataSource,
                    provideServiceTypeDataSource(),
                    templateDataSource,
                    taskScreenDataSource,
                    taskDetailSessionDataSource,
                    taskValidator)
        } else {
            // For example, a call with no agent gives a null task source, so both earlier
            // conditions fail and this branch runs whatever the flags say.
            InjectionCoreProvideCreateTaskUseCase()
        }
    }

    private fun provideUserContactDataSource(): UserContactDataSource? {
        // This source does not depend on the agent id and is always built, even though the return
        // type allows null.
        val userContactDataSource = UserContactLocalDataSource()
        val userContactRemoteDataSource = UserContactRemoteDataSource(provideWebService())
        // New local and remote sources are handed to getInstance on every call. Whether they
        // replace those of an existing repository is decided inside getInstance.
        return UserContactRepository.getInstance(userContactDataSource,
                userContactRemoteDataSource)

    }

    /**
     * Private, and used by the legacy upload and by the remark list and add providers. The factory
     * from getDaoFactory is named dao, and the second factory lookup is named database.
     */
    private fun provideRemarkDataSource(): RemarkDataSource? {
        val context = LocationAwareApplication.context
        // The outer factory comes from getDaoFactory, while the remark and attachment DAOs come
        // from a second factory lookup for the same agent id. The address DAO is taken from the
        // outer factory.
        return getDaoFactory(context)?.let { dao ->

            val sessionValues = InjectionCore.provideSessionValuesDataSource()
            sessionValues.agentId?.let { agentId ->
                OrmLiteDaoFactory.getInstance(LocationAwareApplication.getContext(), agentId)?.let { database ->
                    database.remarkDao?.let { remarkDao ->
                        database.taskAttachmentDao?.let { attachDao ->
                            dao.addressDao?.let { addressDao ->
                                RemarkLocalDataSource(remarkDao, attachDao, addressDao)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the caller's context for the factory lookup. The sending, delete-read, poll and unread
     * providers all go through here, and each of them throws when this returns null.
     */
    private fun provideMessageDataSource(context: Context): MessageDataSource? {
        // Requires an agent id. Once a factory exists, a missing message DAO throws through the
        // non-null assertion instead of giving null.
        return provideSessionValuesDataSource().agentId?.let { agentId ->
            OrmLiteDaoFactory.getInstance(context, agentId)?.let { dao ->
                val localDataSource = MessageLocalDataSource(dao.messageDao!!)
                val webService = provideWebService()
                // MessageRepository.getInstance receives new local and remote sources on every
                // call.
                MessageRepository.getInstance(localDataSource, MessageRemoteDataSource(webService))
            }
        }
    }

    /**
     * The context is passed both to getDaoFactory and to the local source. Config download, both
     * uploads, purge, mark-as-read and the notification list depend on it.
     */
    fun provideNotificationDataSource(context: Context): NotificationDataSource? {
        // Notifications are read from the agent's database, so a null agent id or DAO gives null.
        return getDaoFactory(context)?.let { notificationDao ->
            notificationDao.notificationDao?.let { NotificationLocalDataSource(context, it) }
        }
    }

    /**
     * Fetches the system services again and builds a new delegate on each call. The monitoring,
     * location settings and time settings providers all use it.
     */
    fun provideDeviceEventDelegate(): DeviceEventDelegate {
        val context = LocationAwareApplication.context
        // The telephony, connectivity and activity services are fetched from the application
        // context. The cast throws if a service is unavailable.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The Wi-Fi service is fetched through applicationContext. A null applicationContext makes
        // the cast of null to WifiManager throw.
        val wm = context.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val sessionValuesDataSource = provideSessionValuesDataSource()
        // The delegate receives getContext(), not the context value the services were fetched
        // from.
        return DeviceEventDelegate(LocationAwareApplication.getContext(), tm, cm, am, wm, sessionValuesDataSource)
    }

    /**
     * Many providers call this, some more than once in one build. Each call goes back through
     * ServiceTypeRepository.getInstance with a new local source.
     */
    fun provideServiceTypeDataSource(): ServiceTypeDataSource {
        val context = LocationAwareApplication.context
        // The DAO may be null when there is no agent. The local source is still built with it, so
        // this provider never returns null.
        val stDao = getDaoFactory(context)?.serviceTypeDao
        return ServiceTypeRepository.getInstance(ServiceTypeLocalDataSource(stDao))
    }

    /**
     * Builds a new repository on each call instead of going through getInstance. Action execution,
     * the legacy upload, the pending-submit list and the legacy delete, undo and archive paths use
     * it.
     */
    fun provideTaskActionUpdateDetailDataSource(context: Context): TaskActionUpdateDetailDataSource? {
        // A null agent id or a null action-detail DAO gives null.
        return getDaoFactory(context)?.let { taskAcionDao ->
            taskAcionDao.taskActionUpdateDetailDao?.let { taskDao ->
                TaskActionUpdateDetailRepository(TaskActionUpdateDetailLocalDataSource(taskDao))
            }
        }
    }

    /**
     * Goes through TaskScreenRepository.getInstance. Create, download, config download, both
     * uploads, validation, delta sync and the task screen list use it.
     */
    fun provideTaskScreenDataSource(): TaskScreenDataSource {
        val context = LocationAwareApplication.context
        // As with service types, a null DAO is passed through and a repository is always returned.
        val tsDao = getDaoFactory(context)?.taskScreenDao
        return TaskScreenRepository.getInstance(TaskScreenLocalDataSource(tsDao))
    }

    /**
     * Null when there is no agent or no template field DAO. No other provider in this object calls
     * it.
     */
    fun provideTemplateFieldDataSource(context: Context): TemplateFieldDataSource? {
        return getDaoFactory(context)?.let { templateFieldDoa ->
            templateFieldDoa.templateFieldDao?.let { templateFieldDao ->
                TemplateFieldLocalDataSource(templateFieldDao)
            }
        }
    }

    /**
     * Private, and used only by config download and the service group list.
     */
    private fun provideServiceGroupDataSource(): ServiceGroupDataSource {
        val context = LocationAwareApplication.context
        // A missing factory gives a null DAO, which is passed through, so this provider always
        // returns a repository.
        val serviceGroupDao = getDaoFactory(context)?.serviceGroupDao
        return ServiceGroupRepository.getInstance(ServiceGroupLocalDataSource(serviceGroupDao))
    }


    /**
     * Create needs it on both branches, and the v2 download needs it, but the legacy download does
     * not. In config download it is one of only two sources that can be null.
     */
    fun provideTemplateDataSource(context: Context): TemplateDataSource? {
        // Both the template DAO and the service-type template info DAO must exist, or the result
        // is null.
        return getDaoFactory(context)?.let { daoFactory ->
            daoFactory.templateDao?.let { templateDao ->
                daoFactory.serviceTypeTemplateInfoDao?.let { serviceTypeTemplateInfoDao ->
                    TemplateLocalDataSource(templateDao, serviceTypeTemplateInfoDao)
                }
            }
        }
    }

    fun provideMessageSendingUseCase(context: Context): MessageSendingUseCase {
        // Requires a message source for the current agent. If it is null, the non-null assertion
        // throws.
        return provideMessageDataSource(context)?.let { sendMessageDataSource ->
            MessageSendingUseCase(sendMessageDataSource)
        }!!
    }


    /**
     * The remote config provider has a non-null type, so in practice the notification source
     * decides the branch. For example, with no agent the fallback receives false and true.
     */
    fun providePurgeNotificationUseCase(): UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<*>> {
        val context = LocationAwareApplication.context
        val notificationDataSource = provideNotificationDataSource(context)
        val remoteConfigDataSource = provideRemoteConfigDataSource()
        // The presence flags are passed to the empty use case so it can report which dependency
        // was missing.
        val getDataSource = notificationDataSource != null
        val getRemoteConfigDataSource = remoteConfigDataSource != null
        return if (getDataSource && getRemoteConfigDataSource) {
            // These assertions cannot fail, because the two flags were computed from these same
            // locals.
            PurgeNotificationUseCase(notificationDataSource!!, remoteConfigDataSource!!)
        } else
            InjectionCoreProvidePurgeNotificationUseCase(getDataSource, getRemoteConfigDataSource)
    }

    /**
     * Builds a new repository on each call instead of using getInstance.
     */
    fun provideTaskListDisplayConfigDataSource(): TaskListDisplayConfigDataSource {
        // Requires an agent id, a factory and a display-config DAO. Each non-null assertion throws
        // if its value is missing.
        val agentId = provideSessionValuesDataSource().agentId!!
        val dateBaseInstance = OrmLiteDaoFactory.getInstance(LocationAwareApplication.getContext(), agentId)!!
        val tlDao = dateBaseInstance.taskListDisplayConfigDao !!
        val localDataSource = TaskListDisplayConfigLocalDataSource(tlDao)
        return TaskListDisplayConfigRepository(localDataSource)

    }

    fun provideDeleteAllReadMessageUseCase(): DeleteAllReadMessageUseCase {
        val messageDatasource = provideMessageDataSource(LocationAwareApplication.getContext())
        // Throws if no agent is logged in or the message DAO is missing.
        return DeleteAllReadMessageUseCase(messageDatasource!!)
    }


    fun provideMarkAllDownloadErrorAsReadUseCase(context: Context): MarkAllDownloadErrorAsReadUseCase {
        // Throws if there is no notification source for the current agent.
        return provideNotificationDataSource(context)?.let { notificationDataSource ->
            MarkAllDownloadErrorAsReadUseCase(notificationDataSource)
        }!!
    }

    /**
     * The task screen provider never returns null, so this use case is always built.
     */
    fun provideAllTaskScreenUseCase(): GetAllTaskScreenUseCase {
        return GetAllTaskScreenUseCase(provideTaskScreenDataSource())
    }

    /**
     * None of its providers is nullable, so there is no fallback branch here.
     */
    fun provideAllServiceTypeUseCase(): GetAllServiceTypeUseCase {
        return GetAllServiceTypeUseCase(provideServiceTypeDataSource(), provideSessionValuesDataSource(), provideTaskScreenDataSource())
    }

    /**
     * Needs no agent id. Config download and the password policy use case both get their source
     * here.
     */
    fun providePasswordPolicyDataSource(): PasswordPolicyDataSource {
        return PasswordPolicyRepository.getInstance(
                PasswordPolicyLocalDataSource(),
                PasswordPolicyRemoteDataSource(provideWebService()))
    }


    fun provideGetPasswordPolicyUseCase(): GetPasswordPolicyUseCase {
        return GetPasswordPolicyUseCase(providePasswordPolicyDataSource())
    }


    fun provideChangePasswordUseCase(): ChangePasswordUseCase {
        // Requires a users source. That needs an agent id, the agent database with user and
        // geolocation DAOs, and the login DAO.
        return ChangePasswordUseCase(provideUsersDataSource()!!,
                provideSessionValuesDataSource(),
                DESCryptor(), AESCryptor())
    }

    /**
     * Takes the caller's context. A missing status-log DAO throws through the assertion instead of
     * giving null, so only a missing agent id or factory makes this return null.
     */
    fun provideTaskStatusLogDataSource(context: Context): TaskStatusLogDataSource? {

        // Don't provide datasource if agentId is null
        return provideSessionValuesDataSource().agentId?.let { agentId ->
            OrmLiteDaoFactory.getInstance(context, agentId)?.let { database ->
                TaskStatusLogRepository.getInstance(TaskStatusLogLocalDataSource(database.taskStatusLogDao!!))
            }
        }
    }

    fun provideTaskStatusDataSource(): TaskStatusDataSource {
        // Requires an agent id, a factory and a task status DAO. Any one missing throws.
        val agentId = provideSessionValuesDataSource().agentId!!
        val instance = OrmLiteDaoFactory.getInstance(LocationAwareApplication.getContext(), agentId)!!
        val taskStatusDao = instance.taskStatusDao!!
        return TaskStatusRepository.getInstance(TaskStatusLocalDataSource(taskStatusDao))
    }


    fun provideUserExtraFieldDataSource(): UserExtraFieldDataSource {
        // Throws if there is no agent or no user extra field DAO.
        return provideUserExtraFieldDataSourceOrNull()!!
    }

    /**
     * The load provider also calls this form, and it tests for null instead of throwing.
     */
    private fun provideUserExtraFieldDataSourceOrNull(): UserExtraFieldDataSource? {
        return getDaoFactory(LocationAwareApplication.context)?.userExtraFieldDao?.let { UserExtraFieldLocalDataSource(it) }
    }


    /**
     * Builds a new repository on each call, not through getInstance. The pending-update check, the
     * active and pending task lists, v2 load, v2 upload, delete, delta sync, undo and archive
     * providers depend on it.
     */
    private fun provideUpdateTaskModelDataSource() : UpdateTaskModelDataSource? {

        // A null agent id, factory or update-model DAO gives null.
        return provideSessionValuesDataSource().agentId?.let { agentId ->
            val context = LocationAwareApplication.context
            OrmLiteDaoFactory.getInstance(context, agentId)?.let { database ->
                database.updateTaskModelDao?.let { updateTaskModelDao ->
                    UpdateTaskModelRepository(
                            UpdateTaskModelLocalDataSource(updateTaskModelDao),
                            UpdateTaskModelRemoteDataSource(provideWebService())
                    )
                }
            }
        }
    }

    fun provideTaskUpdateUseCase(context: Context): UseCase<UseCaseRequest<TaskUpdateUseCase.Request>, UseCaseResponse<Task>> {

        val taskDataSource = provideTaskDataSource(context)
        val serviceTypeDataSource = provideServiceTypeDataSource()
        val formDataSource = provideFormDataSource()

        // The service-type source always resolves, so only the task and form sources decide
        // between the real use case and the empty one.
        return if (taskDataSource != null && formDataSource != null) {
            // The caller's context is also passed to the use case itself.
            TaskUpdateUseCase(taskDataSource, serviceTypeDataSource, formDataSource, context)
        } else {
            TaskUpdateUseCaseFallback()
        }
    }

    fun provideWebService() : WebService  {
        // A singleton is returned via getInstance. Its dependencies are built again on each call,
        // but what the instance keeps is decided inside getInstance.
        return MPowerWebService.getInstance(provideCallbackExecutor(),
                provideSessionValuesDataSource(),
                provideRemoteConfigDataSource(),
                RetrofitRequestManager())

    }

    /**
     * Returns the same CallbackExecutor.instance on each call. provideWebService hands it to the
     * web service.
     */
    fun provideCallbackExecutor() : Executor {
        return CallbackExecutor.instance
    }

    /**
     * The users source here is remote only, so login needs no agent database.
     */
    fun provideLoginUseCase(): LoginUseCase {
        return LoginUseCase(UsersRemoteDataSource(provideWebService()),
                provideSessionValuesDataSource(),
                AESCryptor())
    }

    /**
     * Of the twelve sources, only the template and notification sources can be null, because the
     * other providers have non-null types. For example, with an agent whose factory has no
     * template DAO, the InjectionCoreProvideConfigDownloadUseCase instance is returned.
     */
    fun provideConfigDownloadUseCase(context: Context): UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>> {
        val settingsDataSource = provideSettingsDataSource()
        val passwordPolicyDataSource = providePasswordPolicyDataSource()
        val sessionValuesDataSource = provideSessionValuesDataSource()
        val remoteConfigDataSource = provideRemoteConfigDataSource()
        val webservice = provideWebService()
        val webViewDataSource = provideWebViewDataSource()
        val taskScreenDataSource = provideTaskScreenDataSource()
        val taskStatusDataSource = provideTaskStatusDataSource()
        val serviceDataSource = provideServiceTypeDataSource()
        val templateDataSource = provideTemplateDataSource(context)
        val serviceGroupDataSource = provideServiceGroupDataSource()
        val notificationDataSource = provideNotificationDataSource((context))
        // The use case is built only when every dependency resolved. The task status provider
        // throws before this point if there is no agent.
        return if (settingsDataSource != null
                && passwordPolicyDataSource != null
                && sessionValuesDataSource != null
                && remoteConfigDataSource != null
                && webservice != null
                && webViewDataSource != null
                && taskScreenDataSource != null
                && taskStatusDataSource != null
                && serviceDataSource != null
                && templateDataSource != null
                && serviceGroupDataSource != null
                && notificationDataSource != null) {
            // The package name is read only on the success path, where it is handed to the
            // download.
            val packageName = context.packageName
            // The package name is the sixth argument, between the web service and the web view
            // source.
            ConfigDownloadUseCase(
                    settingsDataSource,
                    passwordPolicyDataSource,
                    sessionValuesDataSource,
                    remoteConfigDataSource,
                    webservice,
                    packageName,
                    webViewDataSource,
                    taskScreenDataSource,
                    taskStatusDataSource,
                    serviceDataSource,
                    templateDataSource,
                    serviceGroupDataSource,
                    notificationDataSource)
        } else
            InjectionCoreProvideConfigDownloadUseCase()
    }


    fun provideRegisterFcmToWebUseCase(): RegisterFcmToWebUseCase {
        val sessionValuesDataSource = provideSessionValuesDataSource()
        // Throws if the users source cannot be built for the current agent.
        val usersDataSource = provideUsersDataSource()!!
        return RegisterFcmToWebUseCase(sessionValuesDataSource, usersDataSource)

    }

    /**
     * The handler comes from UseCaseHandler.getInstance and is not built here.
     */
    fun provideUseCaseHandler(): UseCaseHandler {
        return UseCaseHandler.getInstance()
    }

    /**
     * Builds a new GoogleEventBus on every call, so two callers of this provider do not share one
     * bus.
     */
    fun provideEventBus(): GoogleEventBus {
        return GoogleEventBus()
    }

    fun provideAllActiveTaskUseCase(context: Context): GetAllActiveTaskUseCase {
        // Both the task source and the update-model source are required. Each throws if there is
        // no agent.
        val taskDataSource = provideTaskDataSource(context)!!
        val serviceTypeDataSource = provideServiceTypeDataSource()
        val updateTaskModelDataSource = provideUpdateTaskModelDataSource()!!
        return GetAllActiveTaskUseCase(taskDataSource, serviceTypeDataSource, updateTaskModelDataSource)
    }

    fun provideAllActiveTaskByServiceGroupUseCase(context: Context): GetAllActiveTaskByServiceGroupUseCase {
        // Throws if there is no task source for the current agent.
        val taskDataSource = provideTaskDataSource(context)!!
        val serviceTypeDataSource = provideServiceTypeDataSource()
        return GetAllActiveTaskByServiceGroupUseCase(taskDataSource, serviceTypeDataSource)
    }

    fun provideGetAllTaskWithPendingUpdateUseCase(context: Context) : GetAllTaskWithPendingUpdateUseCase {
        // Requires both the update-model source and the task source for the current agent.
        val updateTaskModelDataSource = provideUpdateTaskModelDataSource()!!
        val taskDataSource = provideTaskDataSource(context) !!
        val serviceTypeDataSource = provideServiceTypeDataSource()
        return GetAllTaskWithPendingUpdateUseCase(updateTaskModelDataSource,
                taskDataSource,
                serviceTypeDataSource)
    }

    fun provideGetAllActiveTaskBySearchQuery(context: Context): GetAllActiveTaskBySearchQueryUseCase{
        // Throws if there is no task source for the current agent.
        val taskDataSource = provideTaskDataSource(context)!!
        val serviceTypeDataSource = provideServiceTypeDataSource()
        return GetAllActiveTaskBySearchQueryUseCase(taskDataSource, serviceTypeDataSource)
    }

    fun provideGetAllNotificationUseCase(context: Context): GetAllNotificationUseCase {
        val notificationDataSource = provideNotificationDataSource(context)
        // Throws if there is no notification source for the current agent.
        return GetAllNotificationUseCase(notificationDataSource!!)
    }

    /**
     * The transformer gets its own service-type source.
     */
    fun provideAllPendingSubmitTaskUseCase(context: Context): UseCase<UseCaseRequest<GetAllPendingSubmitTaskUseCase.Request>, UseCaseResponse<List<TaskListItemViewModel>>> {
        // Falls back to the empty use case when the action-detail source is null, so this provider
        // never throws on a missing agent.
        return provideTaskActionUpdateDetailDataSource(context)?.let { taskActionUpdateDetailDataSource ->
            GetAllPendingSubmitTaskUseCase(taskActionUpdateDetailDataSource ,TaskToTaskListItemViewModelTransformer(provideServiceTypeDataSource()))
        }?: InjectionCoreProvideAllPendingSubmitTaskUseCase()
    }

    fun provideDownloadContactUseCase(): DownloadContactsUseCase {
        // The user contact source is always built, so this assertion does not fail here.
        val userContactDataSource = provideUserContactDataSource()!!
        return DownloadContactsUseCase(userContactDataSource)
    }

    fun provideTaskDownloadUseCase(context: Context): UseCase<UseCaseRequest<String>, UseCaseResponse<TaskDownloadUseCaseResponse>> {
        val taskDataSource = provideTaskDataSource(context)
        val settingsDataSource = provideSettingsDataSource()
        val serviceTypeDataSource = provideServiceTypeDataSource()
        val taskScreenDataSource = provideTaskScreenDataSource()
        // The validator is built on both branches, each time with its own service-type source.
        val taskValidator = provideTaskValidator(context)
        val templateDataSource = provideTemplateDataSource(context)
        // The null-returning snapshot lookup keeps a missing snapshot DAO from throwing. Such a
        // DAO only rules out the v2 branch.
        val taskSnapshotDataSource = provideTaskSnapshotDataSourceOrNull()
        // The v2 download use case also needs the snapshot source, and only delta sync selects it.
        // When delta sync is off, or only the task and template sources are missing, a present
        // task source alone is enough for the legacy download.
        return if (supportsDeltaSync && taskDataSource != null && templateDataSource != null
                    && settingsDataSource != null
                    && serviceTypeDataSource != null
                    && taskScreenDataSource != null
                    && taskSnapshotDataSource != null) {

            // For example, with delta sync on and a factory that has no snapshot DAO, this
            // condition fails and the legacy download is built from the task source alone.
            TaskDownloadUseCase(taskDataSource,
                    settingsDataSource,
                    serviceTypeDataSource,
                    taskScreenDataSource,
                    taskSnapshotDataSource,
                    taskValidator,
                    templateDataSource)
        } else if (taskDataSource != null) {
            // Settings, service type and task screen come from non-null providers, so only the
            // task source is checked for this branch.
            com.cynovio.holmes.domain.usecase.task.download.TaskDownloadUseCase(taskDataSource,
                    settingsDataSource,
                    serviceTypeDataSource,
                    taskScreenDataSource,
                    taskValidator)
        }else {
            TaskDownloadUseCaseFallback()
        }
    }


    /**
     * There is no null path: the tenant id assertion either passes or throws. A new local source
     * is built on each call, with no repository around it.
     */
    fun provideDataLogDataSource(context: Context): DataLogDataSource {
        // Reference data is scoped by tenant, not by agent. The tenant id must be set, or the
        // non-null assertion throws.
        val localDataSource = DataLogLocalDataSource(RefDataOrmLiteDaoFactory.getInstance(context, provideSessionValuesDataSource().tenantId!!).dataLogDao)
        return localDataSource
    }


    /**
     * Twelve sources are fetched up front. File, task screen, remote config, session values and
     * settings come from non-null providers. So the agent-scoped photo, remark, field, attachment,
     * task, action-detail and notification sources decide the branch.
     */
    fun provideTaskUploadUseCase(context: Context): UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<TaskUploadUseCaseResponse>> {
        val photoDataSource = providePhotoDataSource()
        val remarkDataSource = provideRemarkDataSource()
        val fieldDataSource = provideFieldDataSource()
        val attachmentDataSource = provideAttachmentDataSource(context)
        val taskDataSource = provideTaskDataSource(context)
        val taskActionUpdateDataSource = provideTaskActionUpdateDetailDataSource(context)
        val settingDataSource = provideSettingsDataSource()
        val notificationDataSource = provideNotificationDataSource(context)
        val taskScreenDataSource = provideTaskScreenDataSource()
        val remoteConfigDataSource = provideRemoteConfigDataSource()
        val sessionValuesDataSource = provideSessionValuesDataSource()
        val fileDataSource = provideFileDataSource(context)
        // The settings source is not part of this check but is still passed to the use case. Its
        // provider returns a singleton of a non-null type.
        return if (photoDataSource != null
                &&  remarkDataSource != null
                &&  fieldDataSource != null
                &&  attachmentDataSource != null
                &&  taskDataSource != null
                &&  taskActionUpdateDataSource != null
                &&  notificationDataSource != null
                &&  taskScreenDataSource  != null
                &&  remoteConfigDataSource != null
                && sessionValuesDataSource != null
                && fileDataSource != null) {
            TaskUploadUseCase(photoDataSource,
                    remarkDataSource,
                    fieldDataSource,
                    attachmentDataSource,
                    taskDataSource,
                    taskActionUpdateDataSource,
                    notificationDataSource,
                    taskScreenDataSource,
                    settingDataSource ,
                    remoteConfigDataSource,
                    sessionValuesDataSource,
                    fileDataSource)
        } else {
            TaskUploadUseCaseFallback()
        }
    }


    /**
     * Settings, remote config and task screen always pass the check, so the update-model, task,
     * attachment, photo and notification sources decide the branch. Unlike the legacy upload, no
     * remark, field, file or action-detail source is needed.
     */
    fun provideTaskUploadUseCaseV2(context: Context): UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<TaskUploadUseCaseResponse>> {
        val updateTaskModelDataSource = provideUpdateTaskModelDataSource()
        val taskDataSource = provideTaskDataSource(context)
        val settingDataSource = provideSettingsDataSource()
        val attachmentDataSource = provideAttachmentDataSource(context)
        val photoDataSource = providePhotoDataSource()
        val remoteConfigDataSource = provideRemoteConfigDataSource()
        val taskScreenDataSource = provideTaskScreenDataSource()
        val notificationDataSource = provideNotificationDataSource(context)
        // The v2 upload needs every listed source. The caller chooses between this and the legacy
        // upload provider; no flag is checked here.
        return if (updateTaskModelDataSource != null
                &&  taskDataSource != null
                &&  settingDataSource != null
                &&  remoteConfigDataSource != null
                &&  attachmentDataSource != null
                &&  photoDataSource != null
                &&  notificationDataSource != null
                && taskScreenDataSource != null) {

            // Task screen comes after the photo source and before notification in the argument
            // list.
            com.cynovio.holmes.domain.usecase.task.upload.v2.TaskUploadUseCase(updateTaskModelDataSource,
                    taskDataSource,
                    settingDataSource,
                    remoteConfigDataSource,
                    attachmentDataSource,
                    photoDataSource,
                    taskScreenDataSource,
                    notificationDataSource)
        } else {
            TaskUploadUseCaseV2Fallback()
        }
    }


    /**
     * The default context lets the providers here that take no context use the same lookup. A null
     * from OrmLiteDaoFactory.getInstance is returned unchanged.
     */
    fun getDaoFactory(context: Context = LocationAwareApplication.context): DaoFactory? {
        // This is the single entry point for the per-agent factory. A null agent id gives null,
        // and no database is opened.
        return provideSessionValuesDataSource().agentId?.let {
            OrmLiteDaoFactory.getInstance(context, it)
        }
    }

    /**
     * Builds a new validator with a new service-type source on each call.
     */
    fun provideTaskValidator(context: Context): TaskValidator {
        val serviceTypeDataSource = provideServiceTypeDataSource()
        return TaskValidator(context, serviceTypeDataSource)
    }

    fun provideValidateFormFieldsUseCase(context: Context): UseCase<UseCaseRequest<ValidateFormFieldsUseCase.Request>, UseCaseResponse<TaskValidationResult>> {
        // The validator is built here instead of through provideTaskValidator. Both take the same
        // inputs.
        val validator = TaskValidator(context, provideServiceTypeDataSource())
        val taskDataSource = provideTaskDataSource(context)
        return when {
            // Only the task source can be missing here, since the other arguments come from
            // non-null providers.
            taskDataSource != null ->
                ValidateFormFieldsUseCase(validator, provideTaskScreenDataSource(), provideSessionValuesDataSource(), taskDataSource)
            else ->
                ValidateFormFieldsUseCaseFallback()
        }
    }

    fun provideUpdateTaskDisplayTextUseCase(): UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<Task>>> {
        // This provider takes no context, so the application context is used for the task source.
        val taskDataSource = provideTaskDataSource(LocationAwareApplication.context)
        val serviceTypeDataSource = provideServiceTypeDataSource()
        val formDataSource = provideFormDataSource()
        val fieldDataSource = provideFieldDataSource()
        return when {
            // All four sources are checked. The service-type source is always present, so the
            // other three decide the result.
            taskDataSource != null && serviceTypeDataSource != null && formDataSource != null && fieldDataSource != null ->
                UpdateTaskDisplayTextUseCase(taskDataSource, serviceTypeDataSource, formDataSource, fieldDataSource)
            else ->
                UpdateTaskDisplayTextUseCaseFallback()
        }

    }

    /**
     * Needs only the web service, not an agent database.
     */
    fun provideHeartbeatUseCase(): HeartbeatUseCase {
        return HeartbeatUseCase(provideWebService())
    }

    /**
     * The context reaches only the attachment provider. The address and field sources use the
     * application context.
     */
    fun provideAddAttachmentToFormFieldUseCase(context: Context): UseCase<UseCaseRequest<FormField>, UseCaseResponse<Void>> {
        val addressDataSource = provideAddressDataSource()
        val fieldDataSource = provideFieldDataSource()
        val attachmentDataSource = provideAttachmentDataSource(context)
        return when {
            // The address, field and attachment sources all depend on the agent id, so with no
            // agent the empty use case is returned.
            addressDataSource != null && fieldDataSource != null && attachmentDataSource != null ->
                AddAttachmentToFormFieldUseCase(fieldDataSource, attachmentDataSource, addressDataSource)
            else ->
                InjectionCoreProvideAddAttachmentToFormFieldUseCase()
        }
    }

    /**
     * Used by the attachment-to-field provider and by both delete branches.
     */
    fun provideAddressDataSource(): AddressDataSource? {
        // A null agent id or factory gives null. Once the factory exists, a missing address DAO
        // throws.
        return provideSessionValuesDataSource().agentId?.let {
            val context = LocationAwareApplication.context
            OrmLiteDaoFactory.getInstance(context, it)?.let { database ->
                AddressLocalDataSource(database.addressDao!!)
            }
        }
    }

    /**
     * Nearly every provider here calls this, often several times in one build, and each call goes
     * back to getInstance with a null argument.
     */
    fun provideSessionValuesDataSource(): SessionValuesDataSource {
        // Every provider reads session values through this singleton, so agent id, tenant id and
        // flags always reflect the current shared session.
        return com.cynovio.holmes.data.source.local.SessionLocalDataSource.getInstance(null)
    }

    /**
     * Builds a new use case with new value and column services on every call.
     */
    fun provideRefDataSearchUseCase(): RefDataSearchUseCase {
        return RefDataSearchUseCase(RefDataValueService(), RefDataColumnService())
    }

    /**
     * Builds a new AndroidDeviceService on every call, returned as the DeviceService interface.
     */
    fun provideAndroidDeviceService(): DeviceService {
        return AndroidDeviceService()
    }

    fun provideIReportSessionValues(): com.cynovio.holmes.data.source.ireport.SessionValuesDataSource {
        // This returns the separate ireport session store, which is a different type from the main
        // session values.
        return SessionLocalDataSource.getInstance()
    }

    fun provideAddAttachmentUseCase(context: Context): AddAttachmentUseCase {
        // Throws if there is no attachment source for the current agent.
        return provideAttachmentDataSource(context)?.let { attachmentDataSource ->
            AddAttachmentUseCase(attachmentDataSource)
        }!!
    }

    fun provideLoadTaskUseCase(context: Context): UseCase<UseCaseRequest<LoadTaskUseCaseRequest>, UseCaseResponse<LoadTaskUseCaseResponse>>  {
        val taskRefDatDataSource = provideTaskDataSource(context)
        val formDataSource = provideFormDataSource()
        // The default-context overload of the attachment provider is used here, while the task
        // source uses the given context.
        val attachmentDataSource = provideAttachmentDataSource()
        // The null-returning lookup matters only for the v2 branch. There a missing snapshot DAO
        // leads to the InjectionCoreProvideLoadTaskUseCase instance instead of an exception.
        val taskSnapshotDataSource = provideTaskSnapshotDataSourceOrNull()
        // Null when no agent is logged in or the user extra field DAO is missing.
        val userExtraFieldsDataSource = provideUserExtraFieldDataSourceOrNull()
        val supportsDeltaSync = (provideSessionValuesDataSource().appCompatFlags and AppCompatFlags.DeltaSync.flag) != 0
        // Settings is passed only to the v2 loader.
        val settingsDataSource = provideSettingsDataSource()
        val updateTaskModelDataSource = provideUpdateTaskModelDataSource()
        return when {
            // When delta sync is off, the legacy loader is used as soon as the task and user extra
            // field sources exist, whatever the state of the other sources. The v2 branch is
            // reached only when delta sync is on.
            taskRefDatDataSource != null && userExtraFieldsDataSource != null && !supportsDeltaSync ->
                LoadTaskUseCase(taskRefDatDataSource!!, userExtraFieldsDataSource)
            // The v2 loader needs the form, attachment, snapshot, user extra field and update-model
            // sources as well. If any of them is missing while delta sync is on, the result is the
            // empty use case, not the legacy one.
            taskRefDatDataSource != null && updateTaskModelDataSource != null
                    && formDataSource != null && attachmentDataSource != null
                    && taskSnapshotDataSource != null && userExtraFieldsDataSource != null ->
                com.cynovio.holmes.domain.usecase.task.load.v2.LoadTaskUseCase(taskRefDatDataSource,
                        formDataSource,
                        attachmentDataSource,
                        taskSnapshotDataSource,
                        updateTaskModelDataSource!! ,
                        userExtraFieldsDataSource,
                        settingsDataSource)
            else ->
                InjectionCoreProvideLoadTaskUseCase()
        }
    }

    fun provideLoadTaskListUseCase(context: Context): LoadTaskListUseCase {
        // Throws if there is no task source for the current agent.
        val taskDataSource = provideTaskDataSource(context)!!
        val serviceTypeDataSource = provideServiceTypeDataSource()
        return LoadTaskListUseCase(taskDataSource, serviceTypeDataSource)
    }

    /**
     * The web view provider returns WebViewDataSourceFallback when the agent id is null or empty,
     * so this use case is always built.
     */
    fun provideGetAllWebViewUseCase(): GetAllWebViewUseCase {
        return GetAllWebViewUseCase(provideWebViewDataSource())
    }

    /**
     * Needs only the web service.
     */
    fun provideRequestMobileNumberOtpOnlineUseCase(): RequestMobileNumberOtpOnlineUseCase {
        return RequestMobileNumberOtpOnlineUseCase(provideWebService())
    }

    /**
     * Built from the settings source alone.
     */
    fun provideValidateMobileNumberOtpUseCase(): ValidateMobileNumberOtpUseCase {
        return ValidateMobileNumberOtpUseCase(provideSettingsDataSource())
    }


    /**
     * deviceService comes from a provider that never returns null, so it never decides the branch.
     */
    fun provideRequestMobileNumberOtpViaSmsUseCase(): UseCase<UseCaseRequest<MobileNumberOtpRequestModel>, UseCaseResponse<MobileNumberOtpResponseModel>> {
        val context = LocationAwareApplication.context
        val settingsDataSource = provideSettingsDataSource()
        val deviceService = provideAndroidDeviceService()
        // The empty use case is returned if the context or the settings source is null.
        return if(context != null && settingsDataSource !=null && deviceService != null) {
            RequestMobileNumberOtpViaSmsUseCase(context, settingsDataSource, deviceService)
        }
        else InjectionCoreProvideRequestMobileNumberOtpViaSmsUseCase()
    }


    /**
     * Private. Config download and the web view list use it, so both get a source even when there
     * is no agent.
     */
    private fun provideWebViewDataSource(): WebViewDataSource {
        val agentId = provideSessionValuesDataSource().agentId
        // An empty agent id is treated like a null one and gives the empty source. Once an id
        // exists, a missing web view DAO throws.
        return if (!agentId.isNullOrEmpty()) {
            // With no factory, the safe call gives a null DAO, which the assertion on the next
            // line turns into an exception.
            val webViewDao = OrmLiteDaoFactory.getInstance(LocationAwareApplication.getContext(), agentId)?.webViewDao
            WebViewRepository.getInstance(WebViewLocalDataSource(webViewDao!!))
        } else {
            WebViewDataSourceFallback()
        }

    }

    /**
     * The login DAO comes from AuthOrmLiteDaoFactory, which takes only a context, so that DAO is
     * not per agent. Change password, FCM registration, device event sync and geolocation
     * conversion all assert this result non-null.
     */
    private fun provideUsersDataSource(): UsersDataSource? {

        // Needs the agent database for the user and geolocation DAOs, plus the shared auth
        // database for the login DAO. Any null gives null.
        return provideSessionValuesDataSource().agentId?.let { agentId ->

            OrmLiteDaoFactory.getInstance(LocationAwareApplication.getContext(), agentId)?.let { dao ->

                dao.userDao?.let { userDao ->

                    AuthOrmLiteDaoFactory.getInstance(LocationAwareApplication.getContext()).loginDao?.let { loginDao ->

                        dao.agentGeolocationDao?.let { agentGeolocationDao ->
                            UsersRepository.getInstance(UsersLocalDataSource(userDao, loginDao, agentGeolocationDao), UsersRemoteDataSource(provideWebService()))
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns SettingsLocalDataSource.instance; no new object is built here.
     */
    fun provideSettingsDataSource(): SettingsDataSource {
        return SettingsLocalDataSource.instance
    }

    fun provideCheckRootedDeviceUseCase(context: Context): CheckRootedDeviceUseCase {
        // The system services come from the application context, while the delegate is built with
        // the context that was passed in.
        val manager = LocationAwareApplication.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val cm = LocationAwareApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val am = LocationAwareApplication.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Throws if applicationContext is null, because null cannot be cast to WifiManager.
        val wm = LocationAwareApplication.context.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return CheckRootedDeviceUseCase(provideSettingsDataSource(),
                DeviceEventDelegate(context, manager, cm, am, wm, provideSessionValuesDataSource()))
    }

    /**
     * Builds a new repository over a new Firebase source on every call. The web service and
     * several use case providers each build their own this way.
     */
    fun provideRemoteConfigDataSource(): RemoteConfigDataSource {
        val firebaseDataSource = FirebaseRemoteConfigDataSource()
        return RemoteConfigRepository(firebaseDataSource)
    }

    /**
     * Built from settings and the web service only, so no agent id is needed.
     */
    fun provideCheckConfigUpdateUseCase(): CheckConfigUpdateUseCase {
        return CheckConfigUpdateUseCase(provideSettingsDataSource(), provideWebService())
    }

    fun provideCheckRefDataUpdateUseCase(): CheckRefDataUpdateUseCase {
        return CheckRefDataUpdateUseCase(provideWebService())
    }

    /**
     * Needs the web service and session values, but no agent database.
     */
    fun provideCheckVersionUseCase(): CheckVersionUseCase {
        return CheckVersionUseCase(provideWebService(), provideSessionValuesDataSource())
    }


    /**
     * All eight dependencies are fetched before either branch is chosen, including those that only
     * one branch uses.
     */
    fun provideTaskDeleteUseCase(context: Context): UseCase<UseCaseRequest<TaskDeleteUseCaseRequest>, UseCaseResponse<TaskDeleteUseCaseResponse>>{
        val taskDataSource = provideTaskDataSource(context)
        val taskSnapshotDataSource = provideTaskSnapshotDataSourceOrNull()
        val updateTaskModelDataSource = provideUpdateTaskModelDataSource()
        val taskActionUpdateDetailDataSource = provideTaskActionUpdateDetailDataSource(context)
        val photoDataSource = providePhotoDataSource()
        // The file source never returns null, so its check always passes.
        val fileDataSource = provideFileDataSource(context)
        val addressDataSource = provideAddressDataSource()
        // The attachment source uses the default application context, not the context passed in.
        val attachmentDataSource = provideAttachmentDataSource()
        // The v2 delete use case is chosen only when delta sync is on and every v2 dependency
        // resolved. Otherwise it falls back to the older delete use case, which needs the task
        // action update details instead of snapshots and update models.
        return if (supportsDeltaSync
                && taskDataSource != null
                && updateTaskModelDataSource != null
        && fileDataSource != null
        && taskSnapshotDataSource != null
        && photoDataSource != null
        && addressDataSource != null
        && attachmentDataSource != null) {
            // The assertions repeat the null checks in the condition above, so they do not fail on
            // this path.
            TaskDeleteUseCase(taskDataSource,
                    fileDataSource!!,
                    taskSnapshotDataSource!!,
                    updateTaskModelDataSource!!,
                    photoDataSource!!,
                    attachmentDataSource!!,
                    addressDataSource!!)

        } else if (taskDataSource != null
                && taskActionUpdateDetailDataSource != null
                && photoDataSource != null
                && fileDataSource != null
                && addressDataSource != null
                && attachmentDataSource != null) {
            // This path needs the action-detail source instead of snapshots and update models.
            com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCase(taskDataSource,
                    fileDataSource!!,
                    taskActionUpdateDetailDataSource!!,
                    photoDataSource!!,
                    attachmentDataSource,
                    addressDataSource!!)
        } else {
            TaskDeleteUseCaseFallback()
        }
    }

    fun provideFileDataSource(context: Context): FileDataSource {
        // Files need no agent id, so this provider always succeeds.
        return FileLocalDataSource(context)
    }
    /**
     * Lists service groups through the repository from provideServiceGroupDataSource, which is
     * always built.
     */
    fun provideGetAllServiceGroupUseCase(): GetAllServiceGroupUseCase {
        return GetAllServiceGroupUseCase(provideServiceGroupDataSource())
    }

    fun provideGetAttachmentByTaskIdUseCase(context: Context): GetAllAttachmentByTaskIdUseCase {
        // Throws if there is no attachment source for the current agent.
        return provideAttachmentDataSource(context)?.let { attachmentDataSource ->
            GetAllAttachmentByTaskIdUseCase(attachmentDataSource)
        }!!
    }

    fun provideGetAttachmentUseCase(context: Context): GetAttachmentUseCase {
        // Throws if there is no attachment source for the current agent.
        return provideAttachmentDataSource(context)?.let { attachmentDataSource ->
            GetAttachmentUseCase(attachmentDataSource)
        }!!
    }

    fun provideGetAttachmentByTaskIdUseCase(): UseCase<UseCaseRequest<Int>, UseCaseResponse<List<TaskAttachment>>> {
        // Unlike the overload that takes a context, this one returns the empty use case instead of
        // throwing when there is no agent.
        return provideAttachmentDataSource()?.let { attachmentDataSource ->
            GetAllAttachmentByTaskIdUseCase(attachmentDataSource)
        }?: InjectionCoreProvideGetAttachmentByTaskIdUseCase()
    }

    fun provideAddAttachmentUseCase(): UseCase<UseCaseRequest<TaskAttachment>, UseCaseResponse<TaskAttachment>> {
        // Unlike the overload that takes a context, this one returns the empty use case instead of
        // throwing when there is no agent.
        return provideAttachmentDataSource()?.let {
            AddAttachmentUseCase(it)
        }?: InjectionCoreProvideAddAttachmentUseCase()

    }

    fun provideUpdateAttachmentMobileFileNameUseCase(context: Context) : UpdateAttachmentMobileFileNameUseCase{
        // Throws if there is no attachment source for the current agent.
        return provideAttachmentDataSource(context)?.let { attachmentDataSource ->
            UpdateAttachmentMobileFileNameUseCase(attachmentDataSource)
        }!!
    }

    fun provideSaveFormFieldsUseCase(): UseCase<UseCaseRequest<SaveFormFieldsUseCase.Request>, UseCaseResponse<FormSectionModel>> {
        // The session source is built with the application context, and the empty use case is
        // returned when there is no field source.
        return provideFieldDataSource()?.let {
            // Here the context overload of the detail-session lookup is used, while the
            // create-task provider uses the no-argument one.
            SaveFormFieldsUseCase(provideTaskDetailSessionDataSource(LocationAwareApplication.context), it)
        }?: SaveFormFieldsUseCaseFallback()
    }

    /**
     * The no-context form of the detail-session lookup, used by the create-task provider.
     */
    fun provideTaskDetailSessionDataSource(): TaskDetailSessionDataSource {
        return TaskDetailSessionLocalDataSource.getInstance()
    }

    /**
     * The context form of the detail-session lookup, used by the save-form-fields provider.
     */
    fun provideTaskDetailSessionDataSource(context: Context): TaskDetailSessionDataSource{
        return TaskDetailSessionLocalDataSource.getInstance(context)
    }

    fun provideAddFormToTaskUseCase(): UseCase<UseCaseRequest<AddFormToTaskUseCase.Request>, UseCaseResponse<List<Form>>> {
        // Falls back to the empty use case when there is no form source for the current agent.
        return provideFormDataSource()?.let { formDataSource ->
            AddFormToTaskUseCase(formDataSource)
        }?: InjectionCoreProvideAddFormToTaskUseCase()
    }

    /**
     * Follows the same rule as adding a form: with no form source, the
     * InjectionCoreProvideRemoveFormFromTaskUseCase instance is returned.
     */
    fun provideRemoveFormFromTaskUseCase(): UseCase<UseCaseRequest<RemoveFormFromTaskuseCase.Request>, UseCaseResponse<List<Form>>> {
        return provideFormDataSource()?.let { formDataSource ->
            RemoveFormFromTaskuseCase(formDataSource)
        }?: InjectionCoreProvideRemoveFormFromTaskUseCase()
    }


    /**
     * Both field use case providers depend only on provideFieldDataSource.
     */
    fun provideAddFieldsToFormUseCase(): UseCase<UseCaseRequest<AddFieldsToFormUseCase.Request>, UseCaseResponse<List<FormField>>> {
        return provideFieldDataSource()?.let { fieldDataSource ->
            AddFieldsToFormUseCase(fieldDataSource)
        }?: InjectionCoreProvideAddFieldsToFormUseCase()
    }

    fun provideDeleteFieldsFromFormUseCase(): UseCase<UseCaseRequest<DeleteFieldsFromFormUseCase.Request>, UseCaseResponse<List<FormField>>> {
        return provideFieldDataSource()?.let { fieldDataSource ->
            DeleteFieldsFromFormUseCase(fieldDataSource)
        }?: InjectionCoreProvideDeleteFieldsFromFormUseCase()
    }

    fun provideGetAllRemarksUseCase(): UseCase<UseCaseRequest<Int>, UseCaseResponse<List<Remark>>> {
        // Falls back to the empty use case when there is no remark source.
        return provideRemarkDataSource()?.let {
            GetAllRemarksUseCase(it)
        } ?: InjectionCoreProvideGetAllRemarksUseCase()
    }

    fun provideAddRemarksUseCase(): UseCase<UseCaseRequest<AddRemarksUseCase.Request>, UseCaseResponse<Remark>> {
        val remarkDataSource = provideRemarkDataSource()
        // The application context is used for the task source, since this provider takes none.
        val taskDataSource = provideTaskDataSource(LocationAwareApplication.context)
        // Both the remark and task sources must resolve for the current agent.
        return if (remarkDataSource != null && taskDataSource != null) {
            AddRemarksUseCase(provideSessionValuesDataSource(), remarkDataSource, taskDataSource)
        } else {
            InjectionCoreProvideAddRemarksUseCase()
        }
    }

    fun provideDeviceEventSyncUseCase(): DeviceEventSyncUseCase{
        // Requires a device event source and a users source for the current agent. Each throws if
        // it is missing.
        val deviceEventDataSource = provideDeviceEventDataSource()!!
        val userDataSource = provideUsersDataSource()!!
        val sessionValues = provideSessionValuesDataSource()
        val remoteConfigDataSource = provideRemoteConfigDataSource()
        return DeviceEventSyncUseCase(deviceEventDataSource,userDataSource,sessionValues,remoteConfigDataSource)
    }

    fun provideAttachTaskCountToTaskScreenUseCase(context: Context): AttachTaskCountToTaskScreensUseCase {
        // Throws if there is no task source for the current agent.
        return provideTaskDataSource(context)?.let { taskDataSource ->
            AttachTaskCountToTaskScreensUseCase(taskDataSource)
        }!!
    }

    fun provideDeviceEventMonitoringUseCase(): UseCase<UseCaseRequest<UserLocationModel>, UseCaseResponse<Void>>{

        // The delegate is built before the null check, so its system-service casts run even when
        // the fallback is returned.
        val deviceEventDelegate = provideDeviceEventDelegate()
        val settingsDataSource = provideSettingsDataSource()
        val sessionValues = provideSessionValuesDataSource()
        val deviceEventDataSource = provideDeviceEventDataSource()
        // A new ServiceTypeService, not a source from this object.
        val serviceTypeService = ServiceTypeService()
        val remoteConfigDataSource = provideRemoteConfigDataSource()

        // Only the device event source can be missing here, and then the empty use case is
        // returned.
        return if(deviceEventDataSource != null)  DeviceEventsMonitoringUseCase(deviceEventDelegate,settingsDataSource,sessionValues, deviceEventDataSource,
                serviceTypeService, remoteConfigDataSource)
        else InjectionCoreProvideDeviceEventMonitoringUseCase()
    }

    fun provideConvertAgentGeolocationToDeviceEventUseCase(): ConvertAgentGeolocationToDeviceEventUseCase{
        // Requires both the users source and the device event source for the current agent.
        val userDataSource = provideUsersDataSource()!!
        val deviceEventDataSource = provideDeviceEventDataSource()!!
        return ConvertAgentGeolocationToDeviceEventUseCase(userDataSource, deviceEventDataSource)

    }

    fun provideSyncTaskUseCase(): UseCase<UseCaseRequest<SyncTaskUseCaseRequest>, UseCaseResponse<ExecuteTaskActionUseCaseResponse>>{

        val taskDataSource = provideTaskDataSource(LocationAwareApplication.context)
        val taskSnapshotDataSource = provideTaskSnapshotDataSourceOrNull()
        val formDataSource = provideFormDataSource()
        val attachmentDataSource = provideAttachmentDataSource()
        // Session values, task screen and remote config come from non-null providers and are not
        // checked.
        val sessionValuesDataSource = provideSessionValuesDataSource()
        val updateTaskModelDataSource = provideUpdateTaskModelDataSource()
        val taskScreenDataSource = provideTaskScreenDataSource()
        val remoteConfigDataSource = provideRemoteConfigDataSource()
        val photoDataSource = providePhotoDataSource()
        // Saving a task delta exists only under delta sync. Without it there is no legacy
        // fallback, and the empty use case is returned.
        return if (supportsDeltaSync
                && taskDataSource != null
                && formDataSource != null
                && attachmentDataSource != null
                && updateTaskModelDataSource != null
        && photoDataSource != null
        && taskSnapshotDataSource != null) {

            SaveTaskDeltaUseCase(taskDataSource,
                    formDataSource,
                    attachmentDataSource,
                    taskSnapshotDataSource,
                    sessionValuesDataSource,
                    updateTaskModelDataSource,
                    taskScreenDataSource,
                    remoteConfigDataSource,
                    photoDataSource)
        } else {
            SyncTaskUseCaseFallback()
        }
    }

    fun provideUndoActionUseCase(context: Context): UseCase<UseCaseRequest<UndoActionUseCaseRequest>, UseCaseResponse<Void>> {
        val taskDataSource = provideTaskDataSource(context)
        val taskStatusLogDataSource = provideTaskStatusLogDataSource(context)
        val taskSnapshotDataSource = provideTaskSnapshotDataSourceOrNull()
        val updateTaskModelDataSource = provideUpdateTaskModelDataSource()
        val taskActionDataSource = provideTaskActionUpdateDetailDataSource(context)


        return when {
            // Delta-sync undo needs the task, snapshot and update-model sources.
            supportsDeltaSync
                    && taskDataSource != null
                    && taskSnapshotDataSource != null
                    && updateTaskModelDataSource != null ->
                UndoActionUseCase(taskDataSource,
                        taskSnapshotDataSource,
                        updateTaskModelDataSource
                )
            // The legacy undo path calls the task and status-log providers a second time instead
            // of reusing the locals. It relies on both still resolving, which the condition above
            // has just checked for this session.
            taskDataSource != null
                    && taskStatusLogDataSource != null
                    && taskActionDataSource != null ->
                com.cynovio.holmes.domain.usecase.task.undo.UndoActionUseCase(taskActionDataSource, provideTaskDataSource(context)!!,
                        provideTaskStatusLogDataSource(context)!!)

            else ->
                UndoActionUseCaseFallback()

        }
    }

    fun provideTaskArchiveUseCase(context: Context): UseCase<UseCaseRequest<TaskArchiveUseCaseRequest>, UseCaseResponse<Void>> {
        val taskDataSource = provideTaskDataSource(context)
        val logDataSource = provideTaskStatusLogDataSource(context)
        val taskActionDetailDataSource = provideTaskActionUpdateDetailDataSource(context)
        val updateModelDataSource =  provideUpdateTaskModelDataSource()

        // The v2 archive path requires the status-log source to be present even though it does not
        // pass it on. With no agent, the status-log provider returns null, so this branch is then
        // never taken.
        return if (supportsDeltaSync
                && taskDataSource != null
                && logDataSource != null
                && updateModelDataSource != null) {
            // Settings and the archive pieces are fetched only once the v2 branch is chosen.
            val settingsDataSource = provideSettingsDataSource()
            val taskArchiveCreator = TaskArchiveCreator()
            val taskArchiveDataSource = provideTaskArchiveDataSource()
            TaskArchiveUseCase(settingsDataSource,
                    taskDataSource,
                    taskArchiveCreator,
                    taskArchiveDataSource,
                    updateModelDataSource
            )
        } else if (taskDataSource != null && logDataSource != null && taskActionDetailDataSource != null)  {
            // The legacy archive gets the status-log and action-detail sources instead of the
            // update-model source.
            val settingsDataSource = provideSettingsDataSource()
            com.cynovio.holmes.domain.usecase.task.archive.TaskArchiveUseCase(settingsDataSource, taskDataSource, logDataSource, taskActionDetailDataSource)
        } else {
            TaskArchiveUseCaseFallback()
        }
    }

    /**
     * LocationDataSource is passed as an object reference and is not built here.
     */
    fun provideCheckDeviceLocationSettingsUseCase(context: Context = LocationAwareApplication.context): CheckDeviceLocationSettingsUseCase {
        return CheckDeviceLocationSettingsUseCase(provideSettingsDataSource(), LocationDataSource, provideDeviceEventDelegate())
    }

    /**
     * Uses the same delegate path as the location settings check.
     */
    fun provideCheckDeviceTimeSettingsUseCase(context: Context = LocationAwareApplication.context): CheckDeviceTimeSettingsUseCase {
        return CheckDeviceTimeSettingsUseCase(provideSettingsDataSource(), provideDeviceEventDelegate())
    }

    fun provideHistoryPurgingServiceInvoker(): ServiceInvoker {
        // Picks the purge service from the session's compatibility flags, so the choice can change
        // between calls after a new session is stored. Callers should fetch the invoker at the
        // moment they need it rather than keep one from an earlier session.
        return if (supportsDeltaSync) TaskArchivePurgeService else TaskPurgeIntentService
    }


    fun provideGetAllHistoryTaskUseCase(): UseCase<UseCaseRequest<GetAllHistoryRequest>, UseCaseResponse<List<TaskListItemViewModel>>> {
        val dataSource = provideTaskDataSource(LocationAwareApplication.context)
        val serviceTypeDataSource = provideServiceTypeDataSource()
        return when {
            // With delta sync on, history comes from the archive store, which needs no
            // agent-scoped source. Because of that, the task source is checked only on the legacy
            // path.
            supportsDeltaSync ->
                GetAllHistoryUseCase()
            dataSource != null ->
                GetAllHistoryTaskUseCase(dataSource, serviceTypeDataSource)
            else ->
                InjectionCoreProvideGetAllHistoryTaskUseCase()
        }
    }

    /**
     * Built with no arguments, like the v2 history use case, so it needs no agent.
     */
    fun provideDeleteTaskArchiveUseCase(): UseCase<UseCaseRequest<DeleteTaskArchiveUseCaseRequest>, UseCaseResponse<List<TaskArchive>>> {
        return DeleteTaskArchiveUseCase()
    }


    fun provideDeleteAttachmenetUseCase(): UseCase<UseCaseRequest<DeleteAttachmentRequest>, UseCaseResponse<Unit>> {
        val emptyDeleteAttachmentUseCase = InjectionCoreProvideDeleteAttachmenetUseCase()
        // The empty use case is created on every call, even when the real one is returned.
        val attachmentDataSource = provideAttachmentDataSource(LocationAwareApplication.getContext())
        // With no agent, the attachment provider returns null and the instance created first is
        // returned.
        return if (attachmentDataSource != null)
            DeleteAttachmentUseCase(attachmentDataSource)
        else
            emptyDeleteAttachmentUseCase
    }

    fun provideMessagePollUseCase(context: Context): MessagePollUseCase {
        val messageDatasource = provideMessageDataSource(context)
        val getSessionValuesDatasource = provideSessionValuesDataSource()
        // Throws if there is no message source for the current agent.
        return MessagePollUseCase(messageDatasource!!, getSessionValuesDatasource)
    }

    fun provideGetAllUnreadMessageUseCase(context: Context): GetAllUnreadMessagesUseCase {
        val messageDatasource = provideMessageDataSource(context)
        // Throws if there is no message source for the current agent.
        return GetAllUnreadMessagesUseCase(messageDatasource!!)
    }

}
