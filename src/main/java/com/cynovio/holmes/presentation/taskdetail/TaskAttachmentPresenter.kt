/*
 * Presents a task's attachments, splitting them into a media grid and a document list, and handles
 * adding, removing, downloading and playing them. It also checks permissions before opening the
 * camera, video recorder or file browser. onTaskLoaded and onTaskScreenLoaded must run first: they
 * supply the task that most methods read and the screen used to decide whether the task is
 * editable. New files come back through the result handlers, which call attemptAddAttachment; that
 * checks the size limit and passes the file to addAttachment, which saves it through a use case
 * and shows it at once. totalAttachmentsSize is a running byte count kept by the add and remove
 * methods and reset from the adapters' totals whenever showAttachments lists attachments.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.Manifest
import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.URLUtil
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.data.source.TaskVideoTranscodeDataSource
import com.cynovio.holmes.domain.model.LatLongGeolocation
import com.cynovio.holmes.domain.usecase.task.GetAttachmentUseCase
import com.cynovio.holmes.domain.usecase.task.InvalidMimeTypeException
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.DownloadManager
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.presentation.attach.DocumentBrowseResultHandler
import com.cynovio.holmes.presentation.attach.FileAttachment
import com.cynovio.holmes.presentation.attach.ImageCaptureResultHandler
import com.cynovio.holmes.presentation.attach.IntentFileResultHandler
import com.cynovio.holmes.presentation.attach.RecordVideoResultHandler
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.service.TaskService
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.FileUtil
import com.cynovio.holmes.util.TaskAttachmentUtil
import java.io.File
import java.net.URI
import java.text.MessageFormat
import java.util.Arrays

/**
 * Passes itself as the callback presenter to every result handler it creates, so chosen, captured
 * and recorded files come back to attemptAddAttachment and addAttachment.
 */
class TaskAttachmentPresenter constructor(
        private val intentFileResultHandlerView: IntentFileResultHandler.View,
        private val permission: TaskAttachmentContract.Permission,
        private val view: TaskAttachmentContract.View, // Typed view has access to DocAdapter and MediaAdapter
        private val navigator: TaskAttachmentContract.Navigator,
        private val taskService: TaskService,
        private val taskVideoTranscodeDataSource: TaskVideoTranscodeDataSource,
        private val downloadManager: DownloadManager,
        private val settingsDataSource: SettingsDataSource,
        private val sessionPreferences: SessionValuesDataSource,
        private val taskDetailSession: TaskDetailSessionDataSource,
        private val remoteConfigDataSource: RemoteConfigDataSource,
        private val permissionProvider: PermissionProvider,
        private val context: Context,
        private val useCaseHandler: UseCaseHandler,
        private val getAttachmentUseCase: GetAttachmentUseCase,
        private val addAttachmentUseCase: UseCase<UseCaseRequest<TaskAttachment>, UseCaseResponse<TaskAttachment>>,
        private val getAllAttachmentByTaskIdUseCase: UseCase<UseCaseRequest<Int>, UseCaseResponse<List<TaskAttachment>>>
) : TaskAttachmentContract.Presenter, IntentFileResultHandler.Presenter {

    companion object {

        /**
         * Log tag shared by every Logger call in this presenter.
         */
        val TAG: String = TaskAttachmentPresenter::class.java.simpleName
    }

    /**
     * Fixed once in init. When true, showAttachments lists every attachment; when false, it drops
     * non-local ones unless the service type enables sync.
     */
    private val isAttachmentSubmissionImplemented: Boolean

    /**
     * Created in init and also passed into RecordVideoResultHandler, so it must exist before
     * onTaskLoaded runs.
     */
    private val documentBrowseResultHandler: DocumentBrowseResultHandler

    /**
     * Null until onTaskLoaded. While it is null, showAttachments returns early, addAttachment
     * attaches no task and hasDuplicateOf returns false.
     */
    var task: Task? = null

    var taskScreen: TaskScreen? = null
    override var taskServiceType: ServiceType? = null
    override var isAddAttachmentTriggered = false

    /**
     * Set by the two download paths and used to build the attachment URL.
     */
    private var lastDownloadedAttachmentId: String? = null

    /**
     * Stays null unless the loaded task has a taskNumber. While it is null, onVideoRecorded
     * processes nothing.
     */
    private var recordVideoResultHandler: RecordVideoResultHandler? = null

    /**
     * Running total in bytes that attemptAddAttachment checks against
     * settingsDataSource.attachmentTotalMaxFileSize. It grows in addAttachment, shrinks in the
     * remove methods, and is replaced in showAttachments.
     */
    private var totalAttachmentsSize: Long = 0

    /**
     * Set to true after a dirty add or any removal; nothing in this class sets it back to false.
     */
    override var isTaskAttachmentsUpdated = false

    /**
     * Computed again on every read, so it reflects whichever task and taskScreen were loaded most
     * recently.
     */
    private val isTaskEditable: Boolean
        get() = taskService.isTaskEditable(task, taskScreen)

    private val imageCaptureResultHandler: ImageCaptureResultHandler

    init {
        // The bitwise and is evaluated before != 0. With a flag of 4, appCompatFlags 6 gives 6 and
        // 4 = 4, so the value is true; appCompatFlags 2 gives 0, so it is false.
        this.isAttachmentSubmissionImplemented = sessionPreferences.appCompatFlags and AppCompatFlags.AttachmentSubmission.flag != 0
        this.documentBrowseResultHandler = DocumentBrowseResultHandler(
                intentFileResultHandlerView,
                this,
                settingsDataSource,
                permissionProvider
        )
        this.imageCaptureResultHandler = ImageCaptureResultHandler(
                intentFileResultHandlerView,
                this,
                permissionProvider,
                sessionPreferences,
                remoteConfigDataSource)
        // Registers with the view only after both handlers exist, so any call the view makes back
        // into the presenter finds them ready.
        view.setAttachmentPresenter(this)
    }

    override fun onTaskLoaded(task: Task) {
        this.task = task

        // A null list becomes an empty one here, so addAttachment's onSuccess, the remove methods
        // and reloadAttachments can change it in place.
        if (this.task!!.attachments == null) {
            this.task!!.attachments = ArrayList()
        }

        // The video handler needs the task number, so it is built only when that number is
        // present.
        if (this.task?.taskNumber != null) {
            recordVideoResultHandler = RecordVideoResultHandler(
                    intentFileResultHandlerView,
                    this,
                    permissionProvider,
                    taskVideoTranscodeDataSource,
                    this.task?.taskNumber!!,
                    context,
                    documentBrowseResultHandler,
                    sessionPreferences,
                    remoteConfigDataSource)
        }
    }

    override fun onTaskScreenLoaded(taskScreen: TaskScreen) {
        // Stored so that isTaskEditable, and through it isDeleteAttachmentEnabled and
        // showAttachments, can use it.
        this.taskScreen = taskScreen
    }

    /**
     * Loads the task's attachments asynchronously and rebuilds both adapters from the result. It
     * does nothing when there is no task or no mobileTaskId.
     */
    override fun showAttachments() {
        val task = this.task
        val taskId = this.task?.mobileTaskId
        if (task == null || taskId == null) {
            return
        }
        val useCaseRequestValues = UseCaseRequest(taskId)
        useCaseHandler.execute(getAllAttachmentByTaskIdUseCase, useCaseRequestValues,
                { response: UseCaseResponse<List<TaskAttachment>>? ->
                    // enable photo sync for attachments
                    if (taskServiceType != null) {
                        // Photo sync is updated only when a service type is known; otherwise the
                        // view keeps its current setting.
                        val shouldEnable = taskServiceType!!.isAttachmentSyncEnabled
                        view.setPhotoSyncEnabled(shouldEnable)
                    }
                    // Editability is pushed before the empty check, so the view is updated even
                    // when the task has no attachments.
                    view.setTaskEditable(isTaskEditable)

                    val taskAttachments = response?.responseValue
                    // A null or empty result returns before the adapters are cleared, so items
                    // already shown stay and totalAttachmentsSize is not recomputed.
                    if (taskAttachments == null || taskAttachments.isEmpty()) return@execute

                    Logger.i(TAG, "Total no. of taskAttachments = ${taskAttachments.size}")
                    // Both adapters are cleared before being refilled, so calling this again, for
                    // example from reloadAttachments, does not show items twice.
                    view.getMediaGridAdapter().clearMedia()
                    view.getDocumentListAdapter().clearDocuments()

                    if (isAttachmentSubmissionImplemented) {
                        for (taskAttachment in taskAttachments) {
                            view.add(taskAttachment)
                        }
                    } else {
                        for (taskAttachment in taskAttachments) {
                            // Without the submission flag, an attachment that is not local is
                            // shown only when the service type enables attachment sync.
                            if (taskAttachment!!.isLocalAttachment ||
                                    taskServiceType!!.isAttachmentSyncEnabled) {
                                view.add(taskAttachment)
                            }
                        }
                    }
                    Logger.d(TAG, "Total no. of taskAttachments = ${taskAttachments.size}")

                    if (view.getMediaGridAdapter() != null && view.getDocumentListAdapter() != null) {
                        // Replaces the running total with the adapters' sums. For example,
                        // 3,000,000 bytes of media plus 1,000,000 bytes of documents gives
                        // 4,000,000.
                        totalAttachmentsSize = view.getMediaGridAdapter().totalFileSize + view.getDocumentListAdapter().totalFileSize
                    } else {
                        // Contains null reference of child fragment
                        return@execute
                    }
                    // Only the document views are toggled here; the media grid's empty state is
                    // left as it is.
                    val isEmpty = view.getDocumentListAdapter().isEmpty()
                    view.showEmptyDocumentView(isEmpty)
                    view.showDocumentList(!view.getDocumentListAdapter().isEmpty())
                }, { e: Exception ->
            Logger.e(TAG, "Error encountered while searching for attachments" +
                    " of task: " + this.task?.taskNumber, e)
        })
    }

    /**
     * Builds a TaskAttachment from the file's URI and metadata, starts an asynchronous save, then
     * adds it to the view and to totalAttachmentsSize without waiting for the save. It returns
     * null when the agent id or the file name URI is missing.
     */
    override fun addAttachment(uri: Uri, originalFilename: String, fileSize: Long, geolocation: LatLongGeolocation?): TaskAttachment? {

        var address: AddressEntity? = null

        if (geolocation != null) {
            address = AddressEntity(geolocation.latitude, geolocation.longitude)
        } else {
            Logger.w(TAG, "No location was captured for attachment $originalFilename")
        }
        if (address == null) {
            Logger.w(TAG, "No location was captured for attachment $originalFilename")
        }

        val dateWebFormat = DateTimeUtil.dateAndConvertToWebformatToDate

        // Check Mimetype
        val mimeType: String? = FileUtil.getMimeTypeFrom(uri)
        // Shows the invalid-type message and then throws; attemptAddAttachment catches this
        // exception and only logs it.
        if (mimeType == null) {
            view.showInvalidMimetype()
            throw InvalidMimeTypeException("Invalid Mimetype: $uri")
        }

        val fileNameUri = if (FileUtil.isImageType(mimeType) || FileUtil.isVideoType(mimeType)) {
            uri.toString()
        } else {
            uri.path
        }

        val techniciansId = sessionPreferences.agentId
        var taskAttachment: TaskAttachment? = null

        // With no agent id or no path, nothing is built, saved or shown, and null is returned.
        if (techniciansId != null && fileNameUri != null) {
            taskAttachment = TaskAttachment.Builder()
                    .mobileFileName(fileNameUri)
                    .authorId(techniciansId)
                    .capturedLocation(address)
                    .originalFileName(originalFilename)
                    .fileName(originalFilename)
                    .fileSize(fileSize)
                    .mimeType(mimeType)
                    .tenantId(sessionPreferences.tenantId!!)
                    .capturedDateTime(dateWebFormat)
                    .build()
        }
        taskAttachment?.task = this.task

        taskAttachment?.let {
            // On success the saved attachment is appended to task.attachments only if no entry
            // with the same mobileTaskAttachmentId is already there. On failure the error is only
            // logged.
            useCaseHandler.execute(addAttachmentUseCase, UseCaseRequest(it), object : UseCaseCallback<UseCaseResponse<TaskAttachment>>{
                override fun onSuccess(response: UseCaseResponse<TaskAttachment>?) {
                    // Matches entries by mobileTaskAttachmentId, so repeated callbacks add the
                    // saved attachment at most once.
                    val filteredList = task?.attachments?.filter { mobileTaskAttachmentId ->
                        mobileTaskAttachmentId.mobileTaskAttachmentId == response?.responseValue?.mobileTaskAttachmentId
                    }
                    val attachmentAlreadyExists = filteredList?.isNotEmpty() == true

                    if( response?.responseValue != null && !attachmentAlreadyExists){
                        task?.attachments?.add(response.responseValue)
                    }
                    Logger.d(TAG, "Successfully saved attachment: ${it.mobileFileName}")
                }

                override fun onFailure(error: Exception) {
                    Logger.e(TAG, "Error encountered when trying to save Attachment. ", error )
                }

            })
            // Runs right after the save is queued, so the view shows the attachment even if the
            // save later fails.
            view.add(it)

            totalAttachmentsSize += fileSize
        }

        return taskAttachment
    }

    /**
     * Resizes images, checks the new total against the limit and, if it fits, hands the file to
     * addAttachment.
     */
    override fun attemptAddAttachment(fileAttachment: FileAttachment, maxFileSizeInBytes: Long?) {
        var mediaFile: File? = fileAttachment.file
        var mediaUri = Uri.fromFile(mediaFile)
        val mediaMimeType = fileAttachment.mimeType!!
        if (FileUtil.isImageType(mediaMimeType)) {
            // Resizing gives a new file, so the URI is built again and points to the resized copy.
            mediaFile = FileUtil.resizeImage(mediaFile!!, LocationAwareApplication.context, true)
            mediaUri = Uri.fromFile(mediaFile)
        }

        // The limit check uses the length of fileAttachment.file, while the size passed to
        // addAttachment is that of mediaFile. For example, with 9 MB already used, a 2 MB file and
        // a 10 MB limit, 11 MB exceeds the limit.
        val totalSize = totalAttachmentsSize + fileAttachment.file!!.length()

        // Over the limit, the message depends on whether the file is a video, the file is deleted
        // and nothing is added.
        if (totalSize > settingsDataSource.attachmentTotalMaxFileSize) {
            if (FileUtil.isVideoType(fileAttachment.mimeType)) {
                intentFileResultHandlerView.showTotalFileSizeExceededAfterTranscode()
            } else {
                intentFileResultHandlerView.showTotalFileSizeExceeded()
            }
            FileUtil.deleteFile(fileAttachment.file)
            return
        }

        try {
            // A rejected MIME type is only logged here, because addAttachment has already told the
            // view.
            addAttachment(mediaUri, fileAttachment.originalFilename, mediaFile!!.length(), fileAttachment.originalLocation)
        } catch (e: InvalidMimeTypeException) {
            Logger.w(TAG, "Invalid Mimetype: $mediaUri")
        }

    }

    override fun start() {

    }

    override fun stop() {

    }

    /**
     * Deleting is allowed only when the current agent wrote the attachment and the task is
     * editable. It returns false when there is no agent id.
     */
    override fun isDeleteAttachmentEnabled(attachment: TaskAttachment): Boolean {
        val currentUserId = sessionPreferences.agentId ?: return false

        val isUserEqualsAttachmentAuthor = attachment.authorId != null &&
                currentUserId == attachment.authorId

        return isUserEqualsAttachmentAuthor && isTaskEditable
    }

    override fun onDocumentSelected(data: Uri) {
        // The handler reports whether an attachment was added. The task is marked dirty only in
        // that case, and only when it has a mobileTaskId.
        val isDirtyAttachment = documentBrowseResultHandler.onResult(data)
        if (task?.mobileTaskId != null && isDirtyAttachment) {
            isTaskAttachmentsUpdated = true
            taskDetailSession.lastDirtyTaskId = task?.mobileTaskId!!
        }
    }

    override fun onDownloadDocumentClicked(taskAttachment: TaskAttachment) {
        // Without write permission, it only requests the permission; the download does not start
        // until the user clicks again.
        if (!permissionProvider.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permission.requestBrowseFileReadExternal(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            lastDownloadedAttachmentId = taskAttachment.id
            // MessageFormat puts the id in place of {0}, so id 42 gives baseUrl/api/attachment/42.
            val attachmentUrl = MessageFormat.format(sessionPreferences.baseUrl + "/api/attachment/{0}", lastDownloadedAttachmentId)
            // Returns without starting a second download when the download manager reports this
            // URL.
            if (downloadManager.isFileCurrentlyDownloaded(attachmentUrl)) {
                return
            }
            downloadManager.download(attachmentUrl, taskAttachment.fileName!!)
        }
    }

    override fun browseFile() {
        navigator.browseFile()
    }

    override fun showImageViewerScreen(mediaUri: String, images: ArrayList<String>) {
        navigator.showImageViewerScreen(mediaUri, images)
    }

    override fun viewAttachment(mobileFileName: String, mimeType: String) {
        navigator.viewAttachment(mobileFileName, mimeType)
    }

    override fun capturePhoto() {
        // Marks that the user started adding an attachment before handing off to the camera.
        isAddAttachmentTriggered = true
        navigator.capturePhoto()
    }

    override fun recordVideo() {
        this.isAddAttachmentTriggered = true
        // Starts the recording flow through the navigator, passing 0.
        navigator.recordVideo(0)
    }

    override fun onRequestBrowseFile() {
        // The flag is set before the permission check, so it is true even when only a permission
        // request follows.
        isAddAttachmentTriggered = true
        if (permissionProvider.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            navigator.browseFile()
        } else {
            permission.requestBrowseFileReadExternal(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    override fun onRequestCapturePhoto() {
        val permissions = ArrayList<String>()

        // Write access is needed only when photos are saved to the gallery.
        if (settingsDataSource.isSavePhotoToGallery &&
                !permissionProvider.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (!permissionProvider.hasPermission(Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA)
        }

        val missingPermissions = permissions.toTypedArray()

        // With nothing missing, it goes straight to the navigator, so isAddAttachmentTriggered is
        // not set on this path. If the camera is missing, one camera request includes every
        // missing permission; otherwise only write access is requested.
        if (permissions.isEmpty()) {
            navigator.capturePhoto()
        } else if (permissions.contains(Manifest.permission.CAMERA)) {
            permission.requestPictureCamera(missingPermissions)
        } else {
            permission.requestPictureWriteExternal(missingPermissions)
        }
    }

    override fun onRequestRecordVideo() {
        // Only permissions that are not yet granted go in the list; when none are missing the
        // video is recorded, and the final else asks for write access alone.
        val permissions = java.util.ArrayList<String>()

        if (!permissionProvider.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (!permissionProvider.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            permissions.add(Manifest.permission.RECORD_AUDIO)
        }

        if (!permissionProvider.hasPermission(Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA)
        }

        val missingPermissions = permissions.toTypedArray()

        if (permissions.isEmpty()) {
            // Worked example: with a limit of 52,428,800 bytes and 20,971,520 bytes in use, the
            // remaining 31,457,280 bytes divided by 1,048,576 is shown as 30.
            val attachmentTotalMaxFileSize = settingsDataSource.attachmentTotalMaxFileSize
            // If either adapter is missing, no space message is shown and recording does not
            // start.
            if (view.getMediaGridAdapter() != null && view.getDocumentListAdapter() != null) {
                val usedSpace = view.getMediaGridAdapter().totalFileSize + view.getDocumentListAdapter().totalFileSize

                val remainingSpace = attachmentTotalMaxFileSize - usedSpace
                intentFileResultHandlerView.showRemainingSpaceForMediaAttachment(remainingSpace / (1024 * 1024))


                // recordVideo sets isAddAttachmentTriggered and then opens the recorder.
                recordVideo()
            }

        } else if (permissions.contains(Manifest.permission.RECORD_AUDIO) && permissions.contains(Manifest.permission.CAMERA)) {
            // When both camera and audio are missing, a single combined request asks for every
            // missing permission, including write access if that is missing too.
            permission.requestVideoCameraAudio(missingPermissions)
        } else if (permissions.contains(Manifest.permission.RECORD_AUDIO)) {
            permission.requestVideoAudio(missingPermissions)
        } else if (permissions.contains(Manifest.permission.CAMERA)) {
            permission.requestVideoCamera(missingPermissions)
        } else {
            permission.requestVideoWriteExternal(missingPermissions)
        }
    }

    override fun onPhotoCaptured(data: Uri) {
        // Camera URI permissions are revoked before the result is handled.
        permission.revokeUriPermissionsForCamera()
        val isDirtyAttachment = imageCaptureResultHandler.onResult(data)

        if (task?.mobileTaskId != null && isDirtyAttachment) {
            isTaskAttachmentsUpdated = true
            taskDetailSession.lastDirtyTaskId = task?.mobileTaskId!!
        }
    }

    override fun onVideoRecorded(data: Uri) {
        permission.revokeUriPermissionsForCamera()
        // Builds a FileAttachment from the file's real path, its name and any location read from
        // the URI.
        var videoPath = FileUtil.getRealPathFromUri(context, data)
        val videoFile = File(videoPath)
        val videoFileName = videoFile.name
        val location = FileUtil.getLocationFromImageUri(data)

        val videoAttachment = FileAttachment(videoFile, videoFileName, location)

        // A null handler gives null, which the == true check below treats as not dirty.
        val isDirtyAttachment = recordVideoResultHandler?.onResult(videoAttachment)

        if (task?.mobileTaskId != null && isDirtyAttachment == true) {
            isTaskAttachmentsUpdated = true
            taskDetailSession.lastDirtyTaskId = task?.mobileTaskId!!
        }
    }

    override fun playVideo(mediaUri: String) {
        if (URLUtil.isHttpUrl(mediaUri)) {
            if (!permissionProvider.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val permissions = java.util.ArrayList(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                val missingPermissions = permissions.toTypedArray()
                permission.requestVideoWriteExternal(missingPermissions)
            } else {
                // The attachment id is the last path segment of the url
                val url = URI(mediaUri)
                val segments = url.path.split("/")
                val id = segments[segments.size - 1]
                val attachmentId = Integer.valueOf(id)
                useCaseHandler.execute(getAttachmentUseCase, UseCaseRequest(attachmentId), object : UseCaseCallback<UseCaseResponse<TaskAttachment>>{
                    override fun onSuccess(response: UseCaseResponse<TaskAttachment>?) {
                        val attachment = response?.responseValue
                        // The id is recorded both here and in the session before the download URL
                        // is built.
                        lastDownloadedAttachmentId = id
                        taskDetailSession.lastDownloadedAttachmentId = attachmentId
                        val attachmentUrl = MessageFormat.format(sessionPreferences.baseUrl!! + "/api/attachment/{0}", lastDownloadedAttachmentId)
                        // Starts the video download only when the manager is not already handling
                        // this URL.
                        if (!downloadManager.isFileCurrentlyDownloaded(attachmentUrl)) {
                            downloadManager.downloadVideo(attachmentUrl, attachment?.fileName!!)
                        }
                    }

                    override fun onFailure(error: Exception) {
                        Logger.w(TAG, "Searching for attachment failed.")
                    }

                })
            }
        } else {
            navigator.playVideo(mediaUri)
        }
    }

    /**
     * Removes the attachment from the grid's lists, the task and disk, and lowers both size
     * counters by its size. For example, a 5 MB total less a 2 MB item leaves 3 MB.
     */
    override fun removeMediaAttachment(taskAttachment: TaskAttachment) {
        val mediaGridAdapter = view.getMediaGridAdapter()
        val uri = TaskAttachmentUtil.getAttachmentUri(taskAttachment)
        if (this.task?.mobileTaskId != null) {
            taskDetailSession.lastDirtyTaskId = this.task?.mobileTaskId!!
        }
        // Remove current TaskAttachment object from list
        mediaGridAdapter.attachments.remove(taskAttachment)
        mediaGridAdapter.images!!.remove(uri)
        // A failed delete is only logged; the rest of the removal still happens.
        if (uri != null && !FileUtil.deletePrivateFile(uri, mediaGridAdapter.parentFragment)) {
            Logger.w(TAG, "Delete of private file failed, file location: $uri")
        }

        mediaGridAdapter.totalFileSize = mediaGridAdapter.totalFileSize - taskAttachment.fileSize
        totalAttachmentsSize -= taskAttachment.fileSize
        isTaskAttachmentsUpdated = true

        // Checked after the adapter removal, so removing the last item shows the empty media view.
        val isEmpty = mediaGridAdapter.isEmpty()
        task?.attachments?.remove(taskAttachment)
        view.showEmptyMediaView(isEmpty)

        view.showMediaGrid(!isEmpty)
        Logger.i(TAG, "Media Attachment deleted.")
    }

    /**
     * Works like removeMediaAttachment for the document list, except there is no images list to
     * update.
     */
    override fun removeDocumentAttachment(taskAttachment: TaskAttachment) {
        val documentListAdapter = view.getDocumentListAdapter()
        val uri = TaskAttachmentUtil.getAttachmentUri(taskAttachment)
        if (this.task?.mobileTaskId != null) {
            taskDetailSession.lastDirtyTaskId = this.task?.mobileTaskId!!
        }
        // Remove current TaskAttachment object from list
        documentListAdapter.attachments.remove(taskAttachment)
        if (uri != null && !FileUtil.deletePrivateFile(uri, documentListAdapter.parentFragment)) {
            Logger.w(TAG, "Delete of private file failed, file location: $uri")
        }

        documentListAdapter.totalFileSize = documentListAdapter.totalFileSize - taskAttachment.fileSize
        totalAttachmentsSize -= taskAttachment.fileSize
        isTaskAttachmentsUpdated = true

        val isEmpty = documentListAdapter.isEmpty()
        task?.attachments?.remove(taskAttachment)
        view.showEmptyDocumentView(isEmpty)

        view.showDocumentList(!isEmpty)
        Logger.i(TAG, "Document Attachment deleted.")
    }

    override fun reloadAttachments(taskAttachment: TaskAttachment) {
        // Finds the existing entry by id; find returns null when no id matches.
        var oldTaskAttachment = task?.attachments?.find { it.id == taskAttachment.id }
        // indexOf(null) returns -1 when find found nothing, and that -1 skips the index
        // assignment below.
        var position = task?.attachments?.indexOf(oldTaskAttachment)

        task?.attachments?.let { attachments ->
            val mutableTaskAttachments = attachments.toMutableList()
            // The replacement is written into a copy that then becomes task.attachments; position
            // is -1 when no id matches, and then nothing is replaced.
            if (position != null && position >= 0) {
                mutableTaskAttachments[position] = taskAttachment
                task?.attachments = mutableTaskAttachments
            }
        }

        // Reloads from the use case afterwards, so the adapters are rebuilt whether or not a
        // replacement was made.
        showAttachments()
    }

    override fun handleNoAvailableFileBrowser() {
        // Logs with TaskDetailPresenter's tag rather than this class's TAG.
        Log.e(TaskDetailPresenter.TAG, "No suitable File Manager was found.")
        view.showNoFileBrowserAvailable()
    }

    /**
     * Scans the task's attachments and returns true at the first one isSameFileAs accepts; it
     * returns false when the list or the task is null.
     */
    override fun hasDuplicateOf(fileName: String): Boolean {
        if (task?.attachments != null) {
            for (taskAttachment in task!!.attachments!!) {
                if (taskAttachment.isSameFileAs(fileName)) {
                    return true
                }
            }
        }
        return false
    }
}
