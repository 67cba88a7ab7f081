package com.cynovio.holmes.presentation.attach

import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns

import com.cynovio.holmes.commons.camera.MediaType
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.model.LatLongGeolocation
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.util.FileUtil
import com.cynovio.holmes.util.UnsupportedSchemeException

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import com.google.common.io.ByteStreams
import com.google.common.io.Files

/**
 * The base implementation and entry point for handling an incoming file attachment
 * to the task.
 *
 *
 * Subclasses must implement [IntentFileResultHandler.onResult]
 * to receive the result directive for handling the file attachment.
 *
 */
abstract class IntentFileResultHandler
/**
 * Creates a new instance of [IntentFileResultHandler].
 *
 * @param view The view to update.
 * @param presenter The associated presenter of the view.
 * @param permissionProvider The object that provides platform permissions.
 */
internal constructor(internal val view: View, val presenter: Presenter, private val permissionProvider: PermissionProvider?) {

    // Copies a content uri into app-private storage under the provider's display name. Returns
    // null, after showing an error, when either the descriptor or the name is unavailable or an
    // IOException occurs.
    private fun copyContentFileToPrivateDirectory(attachmentUri: Uri, mimeType: String): File? {
        val context = LocationAwareApplication.context

        try {
            val parcelFileDescriptor = context.contentResolver.openFileDescriptor(attachmentUri, "r")
            val originalFileName = getFileNameFromProvider(attachmentUri)

            if (originalFileName != null && parcelFileDescriptor != null) {
                val targetPrivateFile = getTargetPrivateFile(originalFileName, mimeType)
                // An existing file with the same name is not replaced by createNewFile, so the
                // stream below writes over its contents.
                targetPrivateFile.createNewFile()

                val inputStream = FileInputStream(parcelFileDescriptor.fileDescriptor)
                val outputStream = FileOutputStream(targetPrivateFile)
                ByteStreams.copy(inputStream, outputStream)
                // The streams are closed only on the success path; if the copy throws, they are
                // left to be closed elsewhere.
                inputStream.close()
                outputStream.close()
                return targetPrivateFile
            } else {
                view.showUnableToAttachErrorMessage()
                Logger.w(TAG, "Unable to retrieve content: " + attachmentUri.toString())
            }
        } catch (e: IOException) {
            view.showUnableToAttachErrorMessage()
        }

        return null
    }

    // Always returns the target file, even when the copy fails; the failure is only reported
    // through the view, so callers can receive a file that is empty or missing.
    private fun copyFileToPrivateDirectory(attachmentUri: Uri, mimeType: String): File {
        val originalFile = File(attachmentUri.path)
        val context = LocationAwareApplication.context
        val path = attachmentUri.path

        // Files already under the private folder are returned as they are, so the attachment
        // points at the original path.
        if (path != null && FileUtil.isInPrivateFolder(path, context)) {
            // Don't copy it to the private folder if it is already in there.
            // Prevents unnecessary copy-pasting of files.
            return originalFile
        }

        val filename = originalFile.name
        val targetPrivateFile = getTargetPrivateFile(filename, mimeType)
        try {
            targetPrivateFile.createNewFile()
            Files.copy(originalFile, targetPrivateFile)
        } catch (e: IOException) {
            Logger.w(TAG, "Cannot copy file to private directory:\n" + e)
            view.showUnableToAttachErrorMessage()
        }

        return targetPrivateFile
    }

    private fun extractFilenameFromUri(attachmentUri: Uri, isFileUri: Boolean): String? {
        return if (isFileUri)
            File(attachmentUri.path).name
        else
            getFileNameFromProvider(attachmentUri)

    }

    // Prefers the provider's display name and falls back to the last segment of the data column,
    // for example "/sdcard/DCIM/a.jpg" gives "a.jpg". Returns null when the query yields no
    // cursor or no row, or when neither column holds a value.
    private fun getFileNameFromProvider(attachmentUri: Uri): String? {
        val context = LocationAwareApplication.context
        val cursor = context.contentResolver.query(
                attachmentUri, null, null, null, null)
        if (cursor == null) {
            return null
        } else {
            try {
                val name = cursor.getColumnIndex(
                        OpenableColumns.DISPLAY_NAME)
                // An empty cursor yields null.
                if (!cursor.moveToFirst()) {
                    return null
                }
                val displayName = if (name >= 0) cursor.getString(name) else null
                if (displayName != null) {
                    return displayName
                }

                val dataIndex = cursor
                        .getColumnIndex(MediaStore.MediaColumns.DATA)
                val data = (if (dataIndex >= 0) cursor.getString(dataIndex) else null) ?: return null
                // The data column is used only when the display name is null; if it is also null,
                // null is returned.
                return data.substring(data.lastIndexOf("/") + 1)
            } finally {
                cursor.close()
            }
        }
    }

    // Resolves the uri into a private copy plus metadata. Returns null after showing an error for
    // an unsupported scheme or an unreadable name, and throws when the name is already attached.
    @Throws(DuplicateAttachmentException::class)
    private fun getResultFile(attachmentUri: Uri): FileAttachment? {
        var location: LatLongGeolocation? = null

        var isFileUri: Boolean
        try {
            isFileUri = FileUtil.isFileUri(attachmentUri)
        } catch (e: UnsupportedSchemeException) {
            view.showUnableToAttachErrorMessage()
            Logger.w(TAG, "Unable to retrieve content: " + attachmentUri.toString())
            return null
        }

        val originalFileName = extractFilenameFromUri(attachmentUri, isFileUri)
        if (originalFileName == null) {
            view.showUnableToAttachErrorMessage()
            Logger.w(TAG, "Unable to extract original file name from uri.")
            return null
        }

        // A missing mime type leaves an empty string, which then selects the non-media "Others"
        // folder and skips image location lookup.
        var mimeType = ""
        try {
            mimeType = FileUtil.getMimeTypeFrom(attachmentUri)!!
        } catch (e: NullPointerException) {
            Logger.w(TAG, "Unable to retrieve mime type for file: $originalFileName")
        }

        //check for duplicate attachment
        if (presenter.hasDuplicateOf(originalFileName)) {
            throw DuplicateAttachmentException(originalFileName)
        }

        val resultFile = if (isFileUri)
            copyFileToPrivateDirectory(attachmentUri, mimeType)
        else
            copyContentFileToPrivateDirectory(attachmentUri, mimeType)

        if (FileUtil.isImageType(mimeType)) {
            // Location is read from the source uri, not the private copy, so image metadata is
            // taken from the original content.
            location = FileUtil.getLocationFromImageUri(attachmentUri)
        }

        return FileAttachment(resultFile, originalFileName, location, mimeType)
    }

    // Media types go to the directory their MediaType provides; everything else goes to
    // filesDir/Others, created on demand.
    private fun getTargetPrivateFile(fileName: String, mimeType: String): File {
        val context = LocationAwareApplication.context
        val privateFileDir: File

        if (FileUtil.isMediaType(mimeType)) {
            val type = MediaType.getTypeFrom(mimeType)!!
            privateFileDir = type.getPrivateDirectory(context)
        } else {
            privateFileDir = File(context.filesDir, "Others")
            privateFileDir.mkdirs()
        }

        // Only the last path segment of the name is kept, so a provider name containing slashes
        // cannot place the file outside the chosen directory.
        return File(privateFileDir, File(fileName).name)
    }

    // Copies only when the gallery setting is on and write permission is present; otherwise it
    // logs and leaves the file private.
    fun copyFileToPublicDirectory(resizedFile: File) {
        if (SettingsLocalDataSource.instance.isSavePhotoToGallery) {
            if (permissionProvider != null && permissionProvider.hasWriteStoragePermission()) {
                val uri = Uri.fromFile(resizedFile)
                // Throws if no mime type can be derived from the file's uri.
                val mimeType = FileUtil.getMimeTypeFrom(uri)!!
                FileUtil.copyMediaToPublicFolder(resizedFile, mimeType, LocationAwareApplication.context)
            } else {
                Logger.w(TAG, "App has no permission to write in external storage. File was not copied in gallery.")
            }
        }
    }

    /**
     * Primary method that handles the result.
     *
     * @param resultContent The uri of the file attachment.
     * @return `true` if the file attachment was handled.
     * `false`, otherwise.
     */
    fun onResult(resultContent: Uri): Boolean {
        try {
            // Duplicates are handled here and reported as false; other failures inside
            // getResultFile surface as a null attachment passed to the subclass.
            return onResult(getResultFile(resultContent))
        } catch (e: DuplicateAttachmentException) {
            view.showDuplicateAttachmentError()
            return false
        }

    }

    internal abstract fun onResult(fileAttachment: FileAttachment?): Boolean

    /** The view to update.  */
    interface View {

        // Document View interaction
        /**
         * Shows a view that indicates that the document list is empty.
         *
         * @param isEmpty Indicates whether the document list is empty.
         */
        fun showEmptyDocumentView(isEmpty: Boolean)

        /**
         * Shows the list view of documents.
         */
        fun showDocumentList(show: Boolean)

        //Media View Interaction

        /**
         * Indicates that the transcode operation is already running and
         * cannot be performed on this file again.
         */
        fun showTranscodeInProgressMessage()

        /**
         * Shows a view that indicates that the media grid view is empty.
         * This view usually has a message conveying that no media has been selected yet.
         *
         * @param isEmpty Indicates whether the media grid view is empty.
         */
        fun showEmptyMediaView(isEmpty: Boolean)

        /**
         * Shows the grid of attached media files.
         */
        fun showMediaGrid(show: Boolean)

        /**
         * Show the message of the remaining space left for the media attachment.
         *
         * @param availableSpaceInMiB the available disk space for media attachments.
         */
        fun showRemainingSpaceForMediaAttachment(availableSpaceInMiB: Long)


        /**
         * Displays an error message that indicates that the file attachment could not be
         * attached to the task.
         */
        fun showUnableToAttachErrorMessage()

        /**
         * Displays an error message indicating that the file type is not supported by the app.
         */
        fun showFileNotSupportedErrorMessage(fileName: String)

        /**
         * Displays an error message indicating that the type of the file is unknown.
         */
        fun showFileUnknownErrorMessage(fileName: String)

        /**
         * Shows an error message that indicates that a file could not be downloaded
         * complaining about the total file size.
         */
        fun showTotalFileSizeExceeded()

        /**
         * Shows an error message that a file could not be downloaded completely
         * complaining about the total file size after transcoding.
         */
        fun showTotalFileSizeExceededAfterTranscode()

        /**
         * Shows an error message that an attachment with the same
         * file name already exists.
         */
        fun showDuplicateAttachmentError()

        /**
         * Shows a completely downloaded message.
         */
        fun showDownloadCompleteMessage()

        /**
         * Shows an error message that there was no file browser installed
         * on the device.
         */
        fun showNoFileBrowserAvailable()

        /**
         * Shows an error message that the file does not exist.
         */
        fun showFileNotFound()

        /**
         * Enable a default task action item.
         *
         * @param enabled true to enable the action, otherwise false.
         * @param itemId item id
         *
         */
        fun enableActionMenuItems(enabled: Boolean, itemId: Int)

        /**
         * Show a default task action item.
         *
         * @param visible true to show the action, otherwise false.
         * @param itemId item id
         *
         */
        fun showActionMenuItems(visible: Boolean, itemId: Int)

        /**
         * Gets the internal [android.widget.Adapter]
         * used by the embedded view in order to display the whole
         * collection of [TaskAttachment] objects added to
         * the activity.
         *
         * @return The [android.widget.Adapter]
         * used by the embedded view in order to display the whole
         * collection of [TaskAttachment] objects added to
         * the activity.
         */
        fun getDocumentListAdapter(): DocumentListAdapter

        fun getMediaGridAdapter(): MediaAdapter
    }

    /**
     * Presenter/controller of the view and handles business logic.
     */
    interface Presenter {

        /**
         * Adds the attachment to the task.
         *
         * @param attachmentUri      The uri of the attachment
         * @param originalFileName   The original filename of the newly added attachment.
         * @param fileAttachmentSize The actual file size in bytes of the attachment
         * @param geolocation        The geolocation
         * @return The newly created [TaskAttachment] representing
         * the added attachment.
         */
        fun addAttachment(attachmentUri: Uri, originalFileName: String, fileAttachmentSize: Long, geolocation: LatLongGeolocation?): TaskAttachment?

        /**
         * Whether the [TaskAttachment] with the same filename,
         * exists.
         *
         * @param originalFilename The original filename of the attachment.
         * @return `true` if an attachment with the same filename exists.
         * `false`, otherwise.
         */
        fun hasDuplicateOf(originalFilename: String): Boolean

        /**
         * Attempts to add an attachment into the task by
         * passing it to the presenter.
         *
         * @param fileAttachment The information needed by the presenter to
         *                       put the attachment into the task.
         * @param size           The actual file size of the attachment. If null is passed,
         *                       then file size limit is not checked.
         */
        fun attemptAddAttachment(fileAttachment: FileAttachment, size: Long?)
    }

    companion object {

        private val TAG = IntentFileResultHandler::class.java.simpleName
    }
}
