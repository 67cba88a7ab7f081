/*
 * Drives the task remarks screen: it loads the task's existing remarks, builds a new remark from
 * typed text and at most one photo, and submits it through use cases run by the UseCaseHandler.
 * The owner must set task, and usually taskScreen, before calling start or addRemark, because both
 * only log when task is null. A captured photo becomes the pending taskAttachment. That attachment
 * enables the submit button, is sent with the next remark, and is dropped by clearRemark after a
 * successful add or a preview delete. Missing camera or storage permissions are routed to the
 * Permission interface, and a ready camera is handed to the Navigator.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.Manifest
import android.content.Context
import android.media.ExifInterface
import android.net.Uri

import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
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
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.usecase.remarks.AddRemarksUseCase
import com.cynovio.holmes.location.utils.LocationConverter
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.service.PhotoService
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.FileUtil

import java.io.File
import java.io.IOException
import java.util.Date

/**
 * This is the presenter for the Remarks screen.
 *
 */
class RemarksPresenter
    internal constructor(
        /**
         * The session preferences.
         */
        private val sessionPreferences: SessionValuesDataSource,

        /**
         * An instance of a Permission Provider to receive permission updates.
         */
        private val permissionProvider: PermissionProvider,

        /**
         * App settings preferences.
         */
        private val settingsDataSource: SettingsDataSource,

        /**
         * Fetches the remote config param values for the app
         */
        private val remoteConfigDataSource: RemoteConfigDataSource,

        /**
         * PhotoService for handling all photo/picture related operations.
         */
        private val photoService: PhotoService,

        /** The context used for file operations.  */
        private val context: Context,

        /** The [RemarksContract.View] for this presenter.  */
        private val view: RemarksContract.View,

        /** The [RemarksContract.Permission] for this presenter.  */
        private val permission: RemarksContract.Permission,

        /** The [RemarksContract.Navigator] for this presenter.  */
        private val navigator: RemarksContract.Navigator,

        /** Gets the selected task's session data.  */
        private val taskDetailSession: TaskDetailSessionDataSource,

        /** Use case handler.  */
        private val useCaseHandler: UseCaseHandler,

        /** Commits a Remark to data.  */
        private val addRemarksUseCase: UseCase<UseCaseRequest<AddRemarksUseCase.Request>, UseCaseResponse<Remark>>,

        /** Fetches the list of Remarks from data.  */
        private val getAllRemarksUseCase: UseCase<UseCaseRequest<Int>, UseCaseResponse<List<Remark>>>
): RemarksContract.Presenter {

    /** The current [Task].  */
    var task: Task? = null

    /** The current Photo [TaskAttachment].  */
    private var taskAttachment: TaskAttachment? = null
    /**
     * TaskScreen value from Presenter.
     */
    var taskScreen: TaskScreen? = null

    // region Presenter implementation

    init {
        // Registers with the view during construction, so the view can call back into this
        // presenter from the start.
        view.presenter = this
    }

    override fun start() {
        task?.let {
            // The input panel is shown only when isTaskEditable passes. While taskScreen is still
            // null, the panel is hidden.
            view.showRemarkInputPanel(isTaskEditable(it, taskScreen))
            // Remarks are fetched by the task's mobileTaskId. The let block only runs when task is
            // non-null.
            val getAllRemarksRequest: UseCaseRequest<Int> = UseCaseRequest(task!!.mobileTaskId)
            useCaseHandler.execute(getAllRemarksUseCase, getAllRemarksRequest, object: UseCaseCallback<UseCaseResponse<List<Remark>>> {
                override fun onSuccess(response: UseCaseResponse<List<Remark>>?) {
                    response?.responseValue?.let {
                        view.setRemarks(it)
                        // After a load, the add button starts disabled because nothing has been
                        // typed and no photo is pending. remarksMessageTextChanged and
                        // onPhotoCaptured turn it back on.
                        view.enableAddRemarkButton(false)
                    }
                }

                // A failed load is only logged, so the view keeps whatever list it already had.
                override fun onFailure(error: Exception) {
                    Logger.e(TAG, "Error while loading remarks.", error)
                }

            })
        } ?: Logger.w(TAG, "Task not yet loaded.")
    }

    override fun stop() {
        // There's nothing we do here. Needs to be implemented.
    }
    // endregion Presenter implementation

    // region RemarksContract.Presenter implementation

    override fun addRemark(message: String) {
        task?.let {
            // The pending taskAttachment, which may be null, travels with the message. A remark
            // can therefore be text only, photo only, or both.
            val request = AddRemarksUseCase.Request(message, taskAttachment, it)
            useCaseHandler.execute(addRemarksUseCase, UseCaseRequest(request),
                    object : UseCaseCallback<UseCaseResponse<Remark>> {
                        override fun onSuccess(response: UseCaseResponse<Remark>?) {
                            response?.responseValue?.let {
                                this@RemarksPresenter.view.addRemark(it)
                                // The draft photo is cleared only after a successful add, so it is
                                // not sent again with the next remark. On failure the draft stays
                                // in place.
                                clearRemark()

                                // Marks this task as changed in the shared task detail session. If
                                // task became null meanwhile, 0 is stored.
                                taskDetailSession.lastDirtyTaskId = task?.mobileTaskId ?: 0 // Task added remark. Invalidate!
                            }
                        }

                        override fun onFailure(error: Exception) {
                            Logger.e(TAG, "Error while adding remarks.", error)
                        }
                    })
        } ?: Logger.e(TAG, "Task not yet loaded.")
    }

    override fun capturePhoto() {
        // Collects only the permissions still missing. Storage write is required only while the
        // gallery-save setting is on.
        val permissionsLeft = arrayListOf<String>()

        // Check if we should ask for WRITE_EXTERNAL_STORAGE
        if (settingsDataSource.isSavePhotoToGallery && !permissionProvider.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionsLeft.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (!permissionProvider.hasPermission(Manifest.permission.CAMERA)) {
            permissionsLeft.add(Manifest.permission.CAMERA)
        }

        val permissions = permissionsLeft.toTypedArray()
        // Camera takes precedence. If it is missing, the camera request path is used and carries
        // every missing permission. Example: gallery save on with nothing granted sends
        // [WRITE_EXTERNAL_STORAGE, CAMERA] through requestRemarkPictureCamera.
        if (permissionsLeft.isEmpty()) {
            navigator.captureRemarkPhoto()
        } else if (permissionsLeft.contains(Manifest.permission.CAMERA)) {
            permission.requestRemarkPictureCamera(*permissions)
        } else {
            // Reached only when the camera is granted and storage write is the single missing
            // permission.
            permission.requestRemarkPictureWriteExternal(*permissions)
        }
    }

    override fun deletePhotoPreview() {
        // Does nothing when no photo is pending.
        if (taskAttachment != null) {
            clearRemark()
        }
    }

    override fun onPhotoCaptured(uri: Uri) {
        // The URI grants given to the camera app are withdrawn first, because the capture is
        // finished.
        permission.revokeUriPermissionsForCamera()
        view.showPhotoDeleteButton(true)

        var exifInterface: ExifInterface? = null
        try {
            // EXIF data is read from the original camera file before resizing. If reading fails,
            // exifInterface stays null and is still passed to photoExifGenerator.
            exifInterface = ExifInterface(uri.path ?: "")
        } catch (e: IOException) {
            Logger.e(TAG, e.messageOrClassname(), e)
        }

        val fileUtil = FileUtil
        // Resize the image first before processing other functions
        val maxSize = true
        // The image is resized first. The mime type, gallery copy, attachment metadata, EXIF write
        // and preview all use the resized file rather than the camera original.
        val file = fileUtil.resizeImage(File(uri.path), context, maxSize)
        val locationConverter = LocationConverter()

        val uriMinusId = Uri.fromFile(file)
        // Determine image's mime type.
        val mimeType = fileUtil.getMimeTypeFrom(uriMinusId)!!

        if (file != null) {
            // The photo is copied to a public folder only when gallery saving is on and write
            // permission is held. Otherwise the copy is silently skipped.
            if (SettingsLocalDataSource.instance.isSavePhotoToGallery && permissionProvider.hasWriteStoragePermission()) {
                fileUtil.copyMediaToPublicFolder(file, mimeType, context)
            }
        }

        // Construct TaskAttachment domain entity.
        taskAttachment = TaskAttachment
                .Builder()
                .capturedDateTime(DateTimeUtil.dateAndConvertToWebformatToDate)
                .fileName(uriMinusId.lastPathSegment ?: "")
                .mobileFileName(uriMinusId.toString())
                .fileSize(File(uriMinusId.path).length()) // TODO: Handle null.
                .mimeType(mimeType)
                .authorId(sessionPreferences.agentId!!)
                .tenantId(sessionPreferences.tenantId!!)
                .build()

        // The current location is used only if it is no older than the remote-config maximum age.
        // Otherwise it is null and the attachment gets no captured location.
        val location = sessionPreferences.getCurrentLocation(remoteConfigDataSource.locationMaxAgeInMillis)

        if (location != null) {
            val addressEntity = AddressEntity(location.latitude, location.longitude)
            addressEntity.accuracy = location.accuracy
            // location.time is epoch milliseconds, so it converts directly to a Date.
            addressEntity.timestamp = Date(location.time)
            taskAttachment?.capturedLocation = addressEntity
        }

        uriMinusId.encodedPath?.let {
            // EXIF tags are written into the resized file at its encoded path. The location may be
            // null at this point.
            locationConverter.photoExifGenerator(location, it, exifInterface)
        }

        // Generate and show bitmap preview.
        file!!.let {
            // If the scaled bitmap comes back null, no preview is shown. The photo panel is still
            // revealed and submit is still enabled.
            val bitmap = fileUtil.getScaledBitmap(it, -1, true)
            if (bitmap != null) {
                view.showImagePreview(bitmap)
            }
        }

        view.showRemarksPhoto(true)

        // Allow to submit remark now that we have a photo.
        view.enableAddRemarkButton(true)
        var locationCoordDetails = ""
        if (location != null) {
            // Coordinates are appended to the debug log only when a location was found.
            locationCoordDetails = ", Latitude = ${location.latitude}, Longitude = ${location.longitude}"
        }
        Logger.d(TAG, "New photo taken. Value = $uriMinusId $locationCoordDetails")
    }

    override fun remarksMessageTextChanged(message: String) {
        // If we don't have any message and we don't have any photo attachment,
        // we prevent the user to submit. Instead disable then enable button if needed.
        if (message.isNotEmpty() || taskAttachment != null) {
            view.enableAddRemarkButton(true)
        } else {
            view.enableAddRemarkButton(false)
        }
    }

    override fun onHomeClicked() {
        // The keyboard is hidden before leaving so it does not stay open over the previous screen.
        view.hideSoftKeyboard()
        navigator.showPreviousScreen()
    }

    private fun clearRemark() {
        // Resets the pending photo in the presenter and asks the view to clear its preview.
        taskAttachment = null
        view.clearRemarkPreview()
    }
    // endregion RemarksContract.Presenter implementation

    fun isTaskEditable(task: Task?, taskScreen: TaskScreen?): Boolean {
        var isTaskAllowedToEdit = false
        // A task is editable only when all of these hold: a taskScreen exists, archiveDate is
        // null, the screen allows form editing, and the task's status appears in formEdited.
        // formEdited must be non-null once this branch is reached. A null task passes the archive
        // check but fails the status check unless formEdited contains null.
        if (taskScreen != null && task?.archiveDate == null) {
            isTaskAllowedToEdit = taskScreen.isAllowedToEditForm() && listOf(*taskScreen.formEdited!!).contains(task?.taskStatus)
        }

        return isTaskAllowedToEdit
    }

    companion object {
        /** Custom logging tag.  */
        private val TAG = RemarksPresenter::class.java.simpleName
    }
}
