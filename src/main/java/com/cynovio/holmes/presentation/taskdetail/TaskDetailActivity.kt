/*
 * Hosts the task detail screen and implements the Navigator and Permission interfaces for the task
 * detail, attachment, form and remarks presenters. onCreate reads the launch extras, sets up icons
 * and the toolbar, builds TaskDetailPresenter (keeping its attachment presenter) and
 * RemarksPresenter, then adds the detail fragment. onStart rebinds fragments to presenters and
 * registers two broadcast receivers, which onStop unregisters. Camera, video and file-picker
 * results return through onActivityResult and are routed to the attachment or remarks presenter by
 * request code. Permission prompts go through the PermissionProvider with one request code per
 * feature, and @AfterPermissionGranted methods re-run the matching presenter action once access is
 * given.
 */
package com.cynovio.holmes.presentation.taskdetail

import com.cynovio.holmes.presentation.taskdetail.model.TaskDetailUpdate
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.camera.CameraWrapper
import com.cynovio.holmes.commons.camera.DefaultCameraAppWrapper
import com.cynovio.holmes.commons.camera.VideoPlaybackHelper
import com.cynovio.holmes.commons.extensions.android.getDownloadManager
import com.cynovio.holmes.commons.extensions.android.setStatusBarColorCompat
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.commons.ui.widget.IconHelper
import com.cynovio.holmes.commons.util.DefaultManifestMetaDataGetter
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.data.source.local.TaskDetailSessionLocalDataSource
import com.cynovio.holmes.data.source.local.TaskVideoTranscodeSessionLocalDataSource
import com.cynovio.holmes.domain.usecase.task.load.LoadTaskUseCase
import com.cynovio.holmes.presentation.EasyPermissionProvider
import com.cynovio.holmes.presentation.FileDownloadManager
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.presentation.formdetail.FormDetailsActivity
import com.cynovio.holmes.presentation.image.ImageViewerActivity
import com.cynovio.holmes.presentation.notification.NotificationActivity
import com.cynovio.holmes.service.ServiceTypeService
import com.cynovio.holmes.service.TaskService
import com.cynovio.holmes.service.intent.TaskSyncUtil
import com.cynovio.holmes.service.intent.TaskUploadService
import com.cynovio.holmes.util.AndroidIconicsIconHelper
import com.cynovio.holmes.util.ColorUtil
import com.cynovio.holmes.util.FileUtil
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.ToastManager
import com.cynovio.holmes.validator.TaskValidator
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import java.io.File

class TaskDetailActivity : AppCompatActivity(),
        TaskDetailContract.Navigator, TaskAttachmentContract.Navigator,
        FormDetailContract.Navigator, TaskDetailContract.Permission,
        TaskAttachmentContract.Permission, FormDetailContract.Permission,
        RemarksContract.Navigator, RemarksContract.Permission, EasyPermissions.PermissionCallbacks {

    /**
     * Created on first use and passed into TaskDetailPresenter.
     */
    private val serviceTypeService: ServiceTypeService by lazy { ServiceTypeService() }

    private val taskService: TaskService by lazy { TaskService() }

    private var app: LocationAwareApplication? = null

    private var cameraWrapper: CameraWrapper? = null

    /**
     * The orientation requested at creation. onActivityResult restores it every time an external
     * activity returns.
     */
    private var defaultOrientation: Int = 0

    private var iconHelper: IconHelper? = null

    /**
     * Read from EXTRA_IS_ARCHIVED in onCreate, before the presenters are built, and passed to
     * TaskDetailPresenter.
     */
    private var isFromArchive: Boolean = false

    private var remarksFragment: RemarksFragment? = null

    /**
     * Replaced each time initializeRemarksPresentation runs. Camera results and permission
     * callbacks for remarks go to whichever presenter is current.
     */
    private var remarksPresenter: RemarksContract.Presenter? = null

    private var serviceTypeId: String? = null

    private var taskAttachmentPresenter: TaskAttachmentContract.Presenter? = null

    private var taskDetailFragment: TaskDetailFragment? = null

    private var taskDetailPresenter: TaskDetailContract.Presenter? = null

    /**
     * Toolbar and status bar color. onCreate overwrites this initial value with the intent extra,
     * or with primary_dark when the extra is -1.
     */
    private var serviceGroupColor = Color.WHITE

    /**
     * Cleared by enablePhysicalBackButton while the presenter is busy. While false, onBackPressed
     * ignores the key.
     */
    private var isBackPressAllowed : Boolean = true

    /**
     * Lazy, so it wraps this activity on first use. onRequestPermissionsResult forwards system
     * results to it.
     */
    internal val permissionProvider: PermissionProvider by lazy { EasyPermissionProvider(this) }

    private val downloadCompletedBroadcastReceiver = object : BroadcastReceiver() {
        // Receives every download-complete broadcast while the activity is started. It acts only
        // when the session marks the last downloaded attachment as a video.
        override fun onReceive(context: Context?, intent: Intent?) {
            val session = TaskDetailSessionLocalDataSource.getInstance(this@TaskDetailActivity.applicationContext)
            if (session.isLastDownloadedAttachmentVideo) {
                val extras = intent!!.extras
                val query = DownloadManager.Query()

                // The query is filtered to the download id carried by the broadcast. Without
                // extras the query is unfiltered and the first returned row is used.
                extras?.let { query.setFilterById(it.getLong(DownloadManager.EXTRA_DOWNLOAD_ID)) }

                with(getDownloadManager(this@TaskDetailActivity) as DownloadManager) {
                    val c = query(query) as Cursor

                    if (c.moveToFirst()) {
                        val columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS)

                        // Only a successful download is handled. Failed or still-running downloads
                        // are ignored.
                        if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {

                            val name = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE))

                            // The downloaded file is looked up in a fixed folder under external
                            // storage, named temp_ followed by the download title.
                            val path = "${Environment.getExternalStorageDirectory().path}/cormant/attachments/temp_$name"

                            val videoFile = File(path)
                            // A found file is copied into internal storage and that copy's path is
                            // reported. When the file is missing, the presenter receives an empty
                            // path instead.
                            val newFilePath = if (videoFile.exists()) {
                                FileUtil.copyToInternalStorage(videoFile, this@TaskDetailActivity).toString()
                            } else {
                                ""
                            }

                            taskDetailPresenter?.onVideoAttachmentDownload(newFilePath)
                        }
                    }
                }
            }
        }
    }

    private val taskUpdateBroadcastReceiver = object : BroadcastReceiver() {
        // Reacts to task sync status broadcasts while started by asking the presenter to re-check
        // pending updates. A TaskLoadingException is logged and swallowed so the receiver does not
        // crash.
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(TAG, "Broadcast message received. action = ${intent.action}")

            try {
                taskDetailPresenter?.checkTaskWithPendingUpdate()
            } catch (ex: TaskLoadingException) {
                Logger.w(TAG, "Loading of local task failed.")
            }
        }
    }

    companion object {
        internal val TAG = TaskDetailActivity::class.java.simpleName

        /**
         * Tags under which fragments are added to the shared container.
         */
        private const val FROM_DETAIL_TAG = "com.cynovio.holmes.FORM_DETAIL"
        private const val TASK_DETAIL_TAG = "com.cynovio.holmes.TASK_DETAIL"
        private const val REMARKS_TAG = "com.cynovio.holmes.REMARKS"

        private const val EXTRA_TASK_ID = "com.cynovio.holmes.EXTRA_TASK_ID"
        private const val EXTRA_TITLE = "com.co_rmanttech.holmes.EXTRA_TITLE"
        private const val EXTRA_SERVICEGROUP_COLOR = "com.cynovio.holmes.EXTRA_SERVICEGROUP_COLOR"
        private const val EXTRA_UPDATE = "com.cynovio.holmes.EXTRA_UPDATE"
        private const val EXTRA_IS_NOTIFICATION_TASK = "com.cynovio.holmes.EXTRA_IS_NOTIFICATION_TASK"
        private const val EXTRA_ACTION_LABEL = "com.cynovio.holmes.EXTRA_ACTION_LABEL"
        private const val EXTRA_SERVICE_TYPE_ID = "com.cynovio.holmes.EXTRA_SERVICE_TYPE_ID"
        private const val EXTRA_IS_ARCHIVED = "com.cynovio.holmes.EXTRA_IS_ARCHIVED"

        private const val RC_COARSE_FINE_LOCATION = 100
        private const val RC_BLUETOOTH = 400
        private const val RC_ATTACH_BROWSE_READ_EXTERNAL = 200
        private const val RC_ATTACH_PICTURE_CAMERA = 300
        private const val RC_ATTACH_PICTURE_WRITE_EXTERNAL = 301
        private const val RC_ATTACH_VIDEO_CAMERA_AUDIO = 400
        private const val RC_ATTACH_VIDEO_AUDIO = 401
        private const val RC_ATTACH_VIDEO_CAMERA = 402
        private const val RC_ATTACH_VIDEO_WRITE_EXTERNAL = 403
        private const val RC_REMARKS_PICTURE_CAMERA = 500
        private const val RC_REMARKS_PICTURE_WRITE_EXTERNAL = 501

        /**
         * startActivityForResult codes, matched in onActivityResult to choose which presenter
         * receives the result.
         */
        private const val ACTIVITY_ATTACH_BROWSE_FILE = 8001
        private const val ACTIVITY_ATTACH_CAPTURE_IMAGE = 8002
        private const val ACTIVITY_ATTACH_RECORD_VIDEO = 8003

        private const val ACTIVITY_REMARK_CAPTURE_IMAGE = 9001

        /**
         * Sets only the task id and title. onCreate then falls back to primary_dark for the color
         * and to a non-archived task.
         */
        fun createPendingIntent(context: Context, taskId: Int, title: String): Intent = Intent(context, TaskDetailActivity::class.java).apply {
            putExtra(EXTRA_TASK_ID, taskId)
            putExtra(EXTRA_TITLE, title)
        }

        fun getActionLabelFrom(intent: Intent): String? = intent.getStringExtra(EXTRA_ACTION_LABEL)

        /**
         * Returns -1 when the extra is absent.
         */
        fun getTaskIdFrom(intent: Intent): Int = intent.getIntExtra(EXTRA_TASK_ID, -1)

        /**
         * A missing EXTRA_UPDATE reads as 0. toTaskDetailUpdate throws if TaskDetailUpdate has no
         * value for the number.
         */
        fun getUpdateFrom(intent: Intent): TaskDetailUpdate = intent.getIntExtra(EXTRA_UPDATE, 0).toTaskDetailUpdate()

        /**
         * serviceGroupColor defaults to -1, which onCreate treats as "no color" and swaps for
         * primary_dark.
         */
        fun startActivityForResultFrom(context: Activity, taskId: Int, title: String, serviceGroupColor: Int? = -1, requestCode: Int = 0, isArchived: Boolean = false) {
            val intent = Intent(context, TaskDetailActivity::class.java).apply {
                putExtra(EXTRA_TASK_ID, taskId)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_SERVICEGROUP_COLOR, serviceGroupColor)
                putExtra(EXTRA_IS_ARCHIVED, isArchived)
            }

            context.startActivityForResult(intent, requestCode)
        }

        fun startActivityFromNotification(context: Context, taskId: Int, title: String) {
            val intent = Intent(context, TaskDetailActivity::class.java).apply {
                putExtra(EXTRA_TASK_ID, taskId)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_IS_NOTIFICATION_TASK, true)

                // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an activity.
                // EXTRA_IS_NOTIFICATION_TASK is read in initializeTaskDetailPresentation and
                // passed to the presenter.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            context.startActivity(intent)
        }

        fun startActivityForResultFrom(context: Context, taskId: Int, serviceTypeId: String, colorHex: String?, seed: String?) {
            // A non-blank colorHex is parsed with Color.parseColor, which throws on a malformed
            // string. A null or blank value uses a color derived from seed instead.
            val colorInt = colorHex?.takeIf { it.isNotBlank() }
                    ?.let { Color.parseColor(it) }
                    ?: ColorUtil.getColorBySeed(seed)

            val intent = Intent(context, TaskDetailActivity::class.java).apply {
                putExtra(EXTRA_TASK_ID, taskId)
                putExtra(EXTRA_TITLE, context.resources.getString(R.string.title_create))
                putExtra(EXTRA_SERVICEGROUP_COLOR, colorInt)
                putExtra(EXTRA_SERVICE_TYPE_ID, serviceTypeId)
            }

            // Launched with startActivity, so no result comes back despite the method's name. The
            // title is always the create string.
            context.startActivity(intent)
        }
    }

    /**
     * When an app resolves the alternate picker intent, that intent is wrapped in a chooser, with
     * the generic ACTION_GET_CONTENT for any type added as an extra initial choice. Otherwise only
     * the generic intent is returned.
     */
    private fun createBrowseFileIntent(): Intent {
        val intentAction = Intent(Intent.ACTION_GET_CONTENT)

        intentAction.addCategory(Intent.CATEGORY_OPENABLE)
        intentAction.type = "*/*"

        // Check if available in the device a file browser or not
        val samsungIntent = createSamsungBrowseFileIntent()

        val samsungResult = packageManager.resolveActivity(samsungIntent, 0)

        return if (samsungResult != null) {
            val chooserIntent = Intent.createChooser(samsungIntent, getString(R.string.intent_browse_file))

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    arrayOf(intentAction))
            chooserIntent
        } else {
            intentAction
        }
    }

    private fun createSamsungBrowseFileIntent() = Intent("com.sec.android.app.myfiles.PICK_DATA").apply {
        putExtra("CONTENT_TYPE", "*/*")
        addCategory(Intent.CATEGORY_DEFAULT)
    }

    private fun initializeTaskDetailPresentation() {
        // Defaults to -1 when no task id was passed. TaskDetailPresenter receives it unchanged.
        val taskId = intent.getIntExtra(EXTRA_TASK_ID, -1)

        val fragment = TaskDetailFragment.createFragment()
        taskDetailFragment = fragment
        // iconHelper must already be set by setupIconFonts, or this !! throws.
        fragment.setIconHelper(iconHelper!!)

        with(fragment) {
            val sessionValuesDataSource = SessionLocalDataSource.getInstance(applicationContext)
            val isNotificationTask = intent.getBooleanExtra(EXTRA_IS_NOTIFICATION_TASK, false)

            val settingsDataSource = SettingsLocalDataSource.instance
            val remoteConfigDataSource = InjectionCore.provideRemoteConfigDataSource()

            val taskDetailSessionDataSource = TaskDetailSessionLocalDataSource.getInstance(applicationContext)
            val downloadManager = FileDownloadManager(sessionValuesDataSource, taskDetailSessionDataSource)
            val useCaseHandler = InjectionCore.provideUseCaseHandler()
            val serviceTypeDataSource = InjectionCore.provideServiceTypeDataSource()

            val presenterTaskDetailSessionDataSource = TaskDetailSessionLocalDataSource.getInstance(applicationContext)
            val presenterTaskVideoTranscodeDataSource = TaskVideoTranscodeSessionLocalDataSource.getInstance(applicationContext)

            val getAttachmentUseCase = InjectionCore.provideGetAttachmentUseCase(applicationContext)
            val updateAttachmentMobileFileNameUseCase = InjectionCore.provideUpdateAttachmentMobileFileNameUseCase(applicationContext)
            val taskDeleteUseCase = InjectionCore.provideTaskDeleteUseCase(applicationContext)
            val executeTaskActionUseCase = InjectionCore.provideExecuteTaskActionUseCase(applicationContext)
            val syncTaskUseCase = InjectionCore.provideSyncTaskUseCase()
            val addRemarksUseCase = InjectionCore.provideAddRemarksUseCase()
            val deviceEventUseCase = InjectionCore.provideDeviceEventMonitoringUseCase()
            val addAttachmentUseCase = InjectionCore.provideAddAttachmentUseCase(applicationContext)
            val getAttachmentByTaskIdUseCase = InjectionCore.provideGetAttachmentByTaskIdUseCase()
            val addFormToTaskUseCase = InjectionCore.provideAddFormToTaskUseCase()
            val removeFormFromTaskUseCase = InjectionCore.provideRemoveFormFromTaskUseCase()

            val taskValidator = TaskValidator(applicationContext, serviceTypeDataSource)
            val DefaultManifestMetaDataGetter = DefaultManifestMetaDataGetter(applicationContext)

            // The fragment serves as the presenter's view, and this activity serves as its
            // navigators and permission handlers for task detail, attachments and forms.
            taskDetailPresenter = TaskDetailPresenter(taskId, this, this, this@TaskDetailActivity,
                    this@TaskDetailActivity, this@TaskDetailActivity, this@TaskDetailActivity,
                    sessionValuesDataSource, serviceTypeService, taskService, DefaultManifestMetaDataGetter, permissionProvider, taskValidator, settingsDataSource,
                    remoteConfigDataSource, this, downloadManager, useCaseHandler,
                    presenterTaskDetailSessionDataSource, presenterTaskVideoTranscodeDataSource,
                    this@TaskDetailActivity, isNotificationTask, getAttachmentUseCase, updateAttachmentMobileFileNameUseCase,
                    taskDeleteUseCase, executeTaskActionUseCase, syncTaskUseCase, addRemarksUseCase,
                    isFromArchive, deviceEventUseCase, addAttachmentUseCase,
                    getAttachmentByTaskIdUseCase, addFormToTaskUseCase, removeFormFromTaskUseCase)

            // The attachment presenter is created inside TaskDetailPresenter. Keeping a reference
            // here lets picker, camera and permission results reach it directly.
            taskAttachmentPresenter = taskDetailPresenter?.taskAttachmentPresenter
        }

        showTaskDetail()
    }

    private fun setupActionBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar_taskDetail)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)

            // Shows a close icon as the up indicator. This needs the iconHelper from
            // setupIconFonts.
            setHomeAsUpIndicator(iconHelper!!.getDrawableIcon("clear", R.color.app_icons, R.dimen.icon_size_small_dp))
        }

        if (serviceGroupColor != -1) {
            window.setStatusBarColorCompat(serviceGroupColor)
            (toolbar as Toolbar).setBackgroundColor(serviceGroupColor)
        }
    }

    private fun setupIconFonts() {
        // Called first in onCreate. setupActionBar and initializeTaskDetailPresentation both rely
        // on the helper it creates.
        iconHelper = AndroidIconicsIconHelper(this, layoutInflater, delegate)
        iconHelper?.enableIconFont()
    }

    override fun browseFile() {
        val incomingIntent = createBrowseFileIntent()

        // If no app resolves the intent, nothing is launched. The attachment presenter handles the
        // missing-browser case instead.
        if (incomingIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(incomingIntent, ACTIVITY_ATTACH_BROWSE_FILE)
        } else {
            taskAttachmentPresenter?.handleNoAvailableFileBrowser()
        }
    }

    override fun capturePhoto() {
        cameraWrapper?.startImageCapture(this, ACTIVITY_ATTACH_CAPTURE_IMAGE, getString(R.string.file_provider_authority))
    }

    override fun captureRemarkPhoto() {
        // Same camera launch as capturePhoto but with the remark request code, so onActivityResult
        // sends the photo to the remarks presenter.
        cameraWrapper?.startImageCapture(this, ACTIVITY_REMARK_CAPTURE_IMAGE, getString(R.string.file_provider_authority))
    }

    override fun enableActionBarHomeButton(enabled: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(enabled)
    }

    override fun enablePhysicalBackButton(isBackPressAllowed: Boolean) {
        this@TaskDetailActivity.isBackPressAllowed = isBackPressAllowed
        // Each call also starts the upload service in non-forced mode, whether back is being
        // enabled or disabled.
        TaskUploadService.startService(force = false)
    }

    override fun initializeRemarksPresentation() {
        // Builds a fresh RemarksFragment and RemarksPresenter, using the fragment as view and this
        // activity as navigator and permission handler. The new presenter is then assigned onto
        // TaskDetailPresenter. The cast there requires taskDetailPresenter to already be a
        // TaskDetailPresenter, so this must run after initializeTaskDetailPresentation.
        remarksFragment = RemarksFragment()

        with(remarksFragment ?: throw IllegalStateException()) {

            val sessionValuesDataSource = InjectionCore.provideSessionValuesDataSource()
            val settingsDataSource = InjectionCore.provideSettingsDataSource()
            val remoteConfigDataSource = InjectionCore.provideRemoteConfigDataSource()

            val photoService = InjectionCore.providePhotoService()

            val taskDetailSessionDataSource = InjectionCore.provideTaskDetailSessionDataSource()
            val useCaseHandler = InjectionCore.provideUseCaseHandler()
            val addRemarksUseCase = InjectionCore.provideAddRemarksUseCase()
            val getAllRemarksUseCase = InjectionCore.provideGetAllRemarksUseCase()

            remarksPresenter = RemarksPresenter(sessionValuesDataSource, permissionProvider,
                    settingsDataSource, remoteConfigDataSource, photoService,
                    applicationContext, this, this@TaskDetailActivity, this@TaskDetailActivity,
                    taskDetailSessionDataSource, useCaseHandler, addRemarksUseCase, getAllRemarksUseCase)
        }

        (taskDetailPresenter as TaskDetailPresenter).remarksPresenter = remarksPresenter as RemarksPresenter
    }

    override fun invokeTaskUploadService() {
        // Forced start, unlike the non-forced start in enablePhysicalBackButton.
        TaskUploadService.startService(force = true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, dataIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, dataIntent)
        // The original orientation is restored for every returning result, whatever its code.
        requestedOrientation = defaultOrientation

        // Attachment photos proceed only on RESULT_OK. The image comes from cameraWrapper rather
        // than the returned intent, and the method returns early.
        if (requestCode == ACTIVITY_ATTACH_CAPTURE_IMAGE && resultCode == RESULT_OK) {
            cameraWrapper?.getCameraResult()?.let { taskAttachmentPresenter?.onPhotoCaptured(it) }
            return
        } else if (requestCode == ACTIVITY_REMARK_CAPTURE_IMAGE && resultCode != RESULT_CANCELED) {
            // Remark photos proceed on any result except RESULT_CANCELED. URI grants are withdrawn
            // before the presenter processes the file.
            cameraWrapper?.revokeUriPermissions()

            cameraWrapper?.getCameraResult()?.let { remarksPresenter?.onPhotoCaptured(it) }
        }

        // File-browse and video results need the returned data URI. Results with no data,
        // including a remark photo whose intent carries none, only log an error here.
        if (dataIntent?.data != null) {
            if (requestCode == ACTIVITY_ATTACH_BROWSE_FILE && resultCode == RESULT_OK) {
                dataIntent.data?.let { taskAttachmentPresenter?.onDocumentSelected(it) }
                return
            } else if (requestCode == ACTIVITY_ATTACH_RECORD_VIDEO && resultCode == RESULT_OK) {
                dataIntent.data?.let { taskAttachmentPresenter?.onVideoRecorded(it) }
                return
            }
        } else {
            Logger.e(TAG, "dataIntent.data is null")
        }
    }

    /**
     * EasyPermissions calls these methods once every permission for the matching code is granted.
     * Each one re-runs the presenter action that asked for access.
     */
    @AfterPermissionGranted(RC_ATTACH_BROWSE_READ_EXTERNAL)
    fun onAttachBrowseReadGranted() {
        taskAttachmentPresenter?.browseFile()
    }

    @AfterPermissionGranted(RC_ATTACH_PICTURE_CAMERA)
    fun onAttachPictureCameraGranted() {
        taskAttachmentPresenter?.capturePhoto()
    }

    @AfterPermissionGranted(RC_ATTACH_PICTURE_WRITE_EXTERNAL)
    fun onAttachPictureWriteExternalGranted() {
        taskAttachmentPresenter?.capturePhoto()
    }

    @AfterPermissionGranted(RC_ATTACH_VIDEO_AUDIO)
    fun onAttachVideoAudioGranted() {
        taskAttachmentPresenter?.recordVideo()
    }

    @AfterPermissionGranted(RC_ATTACH_VIDEO_CAMERA_AUDIO)
    fun onAttachVideoCameraAudioGranted() {
        taskAttachmentPresenter?.recordVideo()
    }

    @AfterPermissionGranted(RC_ATTACH_VIDEO_CAMERA)
    fun onAttachVideoCameraGranted() {
        taskAttachmentPresenter?.recordVideo()
    }

    @AfterPermissionGranted(RC_ATTACH_VIDEO_WRITE_EXTERNAL)
    fun onAttachVideoWriteExternalGranted() {
        taskAttachmentPresenter?.recordVideo()
    }

    override fun onBackPressed() {
        // Back is routed through the presenter instead of finishing directly, and is ignored
        // entirely while isBackPressAllowed is false.
        if(isBackPressAllowed) taskDetailPresenter?.onHomeClicked()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters here. The icon helper is needed by setupActionBar and the fragment. The
        // orientation must be captured before any external launch. The color and archive flag are
        // read before the toolbar and presenters use them. The remarks setup casts the already
        // built taskDetailPresenter.
        setupIconFonts()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_detail)

        defaultOrientation = requestedOrientation

        app = application as LocationAwareApplication

        cameraWrapper = DefaultCameraAppWrapper(this@TaskDetailActivity)

        serviceTypeId = intent.getStringExtra(EXTRA_SERVICE_TYPE_ID)

        serviceGroupColor = intent.getIntExtra(EXTRA_SERVICEGROUP_COLOR, -1)
        // -1 is also the int value of opaque Color.WHITE, so a white group color is treated as
        // absent and replaced by primary_dark.
        if (serviceGroupColor == -1) {
            serviceGroupColor = ContextCompat.getColor(this, R.color.primary_dark)
        }

        isFromArchive = intent.getBooleanExtra(EXTRA_IS_ARCHIVED, false)

        setupActionBar()

        initializeTaskDetailPresentation()

        initializeRemarksPresentation()
    }

    override fun onDestroy() {
        remarksFragment = null
        taskDetailPresenter = null
        taskAttachmentPresenter = null

        super.onDestroy()
    }

    /**
     * Called by EasyPermissions when permissions have been granted.
     *
     * @param requestCode  The request code associated with the requested permission
     * @param perms        The granted permission list. Never null.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        Logger.i(TAG, "onPermissionsGranted:$requestCode:${perms.toString()}")
    }

    /**
     * Called by EasyPermissions when permissions have been denied.
     *
     * @param requestCode The request code associated with the requested permission
     * @param perms       The denied permission list. Never null.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        Logger.w(TAG, "onPermissionsDenied:$requestCode:${perms.toString()}")

        // For the three write-storage codes, a denial still re-runs the capture or record action.
        // Every other denial is only logged.
        when (requestCode) {
            RC_ATTACH_PICTURE_WRITE_EXTERNAL -> taskAttachmentPresenter?.capturePhoto()
            RC_ATTACH_VIDEO_WRITE_EXTERNAL -> taskAttachmentPresenter?.recordVideo()
            RC_REMARKS_PICTURE_WRITE_EXTERNAL -> remarksPresenter?.capturePhoto()
        }
    }

    @AfterPermissionGranted(RC_REMARKS_PICTURE_CAMERA)
    fun onRemarksPictureCameraGranted() {
        remarksPresenter?.capturePhoto()
    }

    @AfterPermissionGranted(RC_REMARKS_PICTURE_WRITE_EXTERNAL)
    fun onRemarksPictureWriteExternalGranted() {
        remarksPresenter?.capturePhoto()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards system permission results to the provider so its grant and denial handling
        // runs.
        permissionProvider.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStart() {
        super.onStart()

        // Registered here and unregistered in onStop, so both receivers act only while the screen
        // is started.
        registerReceiver(downloadCompletedBroadcastReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        registerReceiver(taskUpdateBroadcastReceiver, TaskSyncUtil.createTaskSyncStatusIntentFilter())

        // Each start reassigns the current presenters to the fragments before the detail presenter
        // is started.
        taskDetailFragment?.presenter = taskDetailPresenter
        remarksFragment?.presenter = remarksPresenter

        taskDetailPresenter?.onStart()
    }

    override fun onStop() {
        super.onStop()

        unregisterReceiver(downloadCompletedBroadcastReceiver)
        unregisterReceiver(taskUpdateBroadcastReceiver)

        taskDetailPresenter?.stop()
    }

    override fun playVideo(mediaUri: String) {
        var videoIntent: Intent? = null

        try {
            // If building the playback intent throws, the error is logged and nothing is launched.
            videoIntent = VideoPlaybackHelper.createIntent(this@TaskDetailActivity, mediaUri, getString(R.string.file_provider_authority))
        } catch (e: Exception) {
            Logger.e(TAG, "Error occurred while playing video", e)
        }

        videoIntent?.let { startActivity(it) }
    }

    override fun recordVideo(limit: Long) {
        // Applies quality profile 4 and the caller's size limit before starting the recording with
        // the video request code.
        cameraWrapper?.qualityProfile(4)
                ?.sizeLimit(limit)
                ?.startVideoRecord(this@TaskDetailActivity, ACTIVITY_ATTACH_RECORD_VIDEO, getString(R.string.file_provider_authority))
    }

    override fun requestBrowseFileReadExternal(vararg permissions: String) {
        val rationale = getString(R.string.rationale_write_external_storage_attachment)
        permissionProvider.requestPermissions(rationale, RC_ATTACH_BROWSE_READ_EXTERNAL, *permissions)
    }

    override fun requestFormPictureCamera(vararg permissions: String) {
    }

    override fun requestFormPictureWriteExternal() {
    }

    override fun requestLocationAccess(vararg permissions: String) {
        val rationale = getString(R.string.rationale_location)
        // The location rationale is formatted with the app name.
        val message = String.format(rationale, getString(R.string.app_name))

        permissionProvider.requestPermissions(message, RC_COARSE_FINE_LOCATION, *permissions)
    }

    override fun requestPictureCamera(permissions: Array<String>) {
        val rationale = getString(R.string.rationale_picture_camera)
        permissionProvider.requestPermissions(rationale, RC_ATTACH_PICTURE_CAMERA, *permissions)
    }

    override fun requestPictureWriteExternal(permissions: Array<String>) {
        val rationale = getString(R.string.rationale_write_external_storage_attachment)
        permissionProvider.requestPermissions(rationale, RC_ATTACH_PICTURE_WRITE_EXTERNAL, *permissions)
    }

    override fun requestRemarkPictureCamera(vararg permissions: String) {
        val rationale = getString(R.string.rationale_picture_camera)
        permissionProvider.requestPermissions(rationale, RC_REMARKS_PICTURE_CAMERA, *permissions)
    }

    override fun requestRemarkPictureWriteExternal(vararg permissions: String) {
        val rationale = getString(R.string.rationale_write_external_storage_attachment)
        permissionProvider.requestPermissions(rationale, RC_REMARKS_PICTURE_WRITE_EXTERNAL, *permissions)
    }

    override fun requestVideoAudio(permissions: Array<String>) {
        val rationale = getString(R.string.rationale_video_audio)
        permissionProvider.requestPermissions(rationale, RC_ATTACH_VIDEO_AUDIO, *permissions)
    }

    override fun requestVideoCamera(permissions: Array<String>) {
        val rationale = getString(R.string.rationale_video_camera)
        permissionProvider.requestPermissions(rationale, RC_ATTACH_VIDEO_CAMERA, *permissions)
    }

    override fun requestVideoCameraAudio(permissions: Array<String>) {
        val rationale = getString(R.string.rationale_video_camera_audio)
        permissionProvider.requestPermissions(rationale, RC_ATTACH_VIDEO_CAMERA_AUDIO, *permissions)
    }

    override fun requestVideoWriteExternal(permissions: Array<String>) {
        val rationale = getString(R.string.rationale_write_external_storage_attachment)
        permissionProvider.requestPermissions(rationale, RC_ATTACH_VIDEO_WRITE_EXTERNAL, *permissions)
    }

    override fun revokeUriPermissionsForCamera() {
        cameraWrapper?.revokeUriPermissions()
    }

    override fun showFormsScreen(formId: Int, isEditable: Boolean, position: Int,
                                 formHeaderLabel: String, title: String, requestCode: Int, isArchived: Boolean) {
        FormDetailsActivity.startActivityFrom(this@TaskDetailActivity, formId, isEditable, position,
                formHeaderLabel, title, serviceGroupColor, requestCode, isArchived)
    }

    override fun showHomeScreen() {
        finish()
    }

    override fun showImageViewerScreen(mediaUri: String, images: ArrayList<String>) {
        startActivity(ImageViewerActivity.createIntent(this@TaskDetailActivity, mediaUri, images))
    }

    override fun showNotificationScreen() {
        startActivity(NotificationActivity.getDefaultIntent(this@TaskDetailActivity))
    }

    override fun showPreviousScreen(taskId: Int, taskDetailUpdate: TaskDetailUpdate, actionLabel: String?) {
        // Skipped when the activity is already finishing. Otherwise it returns the update kind,
        // task id and action label as an OK result, clears the current task in both
        // LoadTaskUseCase packages, then leaves through the default back behavior.
        if (!isFinishing) {
            val resultData = Intent().apply {
                putExtra(EXTRA_UPDATE, taskDetailUpdate.intValue)
                putExtra(EXTRA_TASK_ID, taskId)
                putExtra(EXTRA_ACTION_LABEL, actionLabel)
            }

            setResult(Activity.RESULT_OK, resultData)

            LoadTaskUseCase.clearCurrentTask()

            com.cynovio.holmes.domain.usecase.task.load.v2.LoadTaskUseCase.clearCurrentTask()

            super.onBackPressed()
        }
    }

    override fun showRemarksScreen() {
        // Added with back-stack support, so going back returns to the task detail fragment.
        remarksFragment?.let {
            ActivityUtils.addBackEnabledFragment(supportFragmentManager, R.id.grp_taskDetail_fragmentContainer,
                    it, REMARKS_TAG)
        }
    }

    override fun showTaskDetail() {
        // The initial service type is passed on only when EXTRA_SERVICE_TYPE_ID was present, and
        // before the fragment is added.
        serviceTypeId?.let { taskDetailPresenter?.setInitialServiceType(it) }

        taskDetailFragment?.let {
            ActivityUtils.addFragment(supportFragmentManager, R.id.grp_taskDetail_fragmentContainer,
                    it, TASK_DETAIL_TAG)
        }
    }

    override fun viewAttachment(mobileFileName: String, mimeType: String) {
        val file = File(mobileFileName)
        val intent = Intent()

        intent.action = Intent.ACTION_VIEW
        // The viewer gets read access to a FileProvider URI for the local file. When no app
        // handles the mime type, a toast is shown instead.
        intent.setDataAndType(FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), file), mimeType)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        if (intent.resolveActivity(packageManager) == null) {
            ToastManager.showToast(this, "No apps can open ${file.name}")
        } else {
            startActivity(intent)
        }
    }

    override fun showPreviousScreen() {
        // Leaves without setting a result, unlike the overload above that returns update data.
        LoadTaskUseCase.clearCurrentTask()

        com.cynovio.holmes.domain.usecase.task.load.v2.LoadTaskUseCase.clearCurrentTask()

        super.onBackPressed()
    }

    override fun openFormCamera() {}
}

/**
 * Throws when TaskDetailUpdate.fromInt returns null for an unknown number.
 */
private fun Int.toTaskDetailUpdate(): TaskDetailUpdate = TaskDetailUpdate.fromInt(this)!!
