package com.cynovio.holmes.presentation.taskdetail

import android.net.Uri

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.attach.DocumentListAdapter
import com.cynovio.holmes.presentation.attach.MediaAdapter

/**
 * Groups the view, navigator, permission and presenter roles of the task attachment screen.
 */
interface TaskAttachmentContract {

    /**
     * Shows photos and videos in a media grid and documents in a separate list, each with its own
     * empty view.
     */
    interface View {
        /*
         * Wrappers ----------------------------------------------------------------------
         */
        fun getAttachmentPresenter(): Presenter?

        fun setAttachmentPresenter(attachmentPresenter: Presenter?)

        /**
         * Adapter backing the grid of photo and video attachments.
         */
        fun getMediaGridAdapter(): MediaAdapter

        /**
         * Adapter backing the list of document attachments.
         */
        fun getDocumentListAdapter(): DocumentListAdapter

        /*
         * UI handling -------------------------------------------------------------------
         */
        fun setPhotoSyncEnabled(isEnabled: Boolean)

        /**
         * Switches the attachment screen between editable and read-only.
         */
        fun setTaskEditable(isEditable: Boolean)

        /*
         * Content handling --------------------------------------------------------------
         */
        fun add(taskAttachment: TaskAttachment)
        /**
         * The media grid and its empty view are toggled separately, so callers show one and hide
         * the other.
         */
        fun showMediaGrid(show: Boolean)
        fun showEmptyMediaView(show: Boolean)

        /**
         * The document list and its empty view are toggled separately in the same way as the media
         * grid.
         */
        fun showEmptyDocumentView(show: Boolean)
        fun showDocumentList(show: Boolean)

        /**
         * Shows warning message indicating attachments of certain
         * mime types are the only supported file attachments.
         */
        fun showInvalidMimetype()

        /**
         * Displays a message notifying the user that no file browser is available.
         */
        fun showNoFileBrowserAvailable()
    }

    /**
     * Launches the screens and external apps used for capturing, browsing and viewing attachments.
     */
    interface Navigator {
        /**
         * Take a picture using the camera.
         */
        fun capturePhoto()

        /**
         * Record a video using the camera.
         */
        fun recordVideo(taskId: Long)

        /**
         * Allows user to pick files.
         */
        fun browseFile()

        /**
         * Plays a video in an external application (i.e. any video player existing in the device).
         *
         * @param filePath Path of the video.
         */
        fun playVideo(filePath: String)
        /**
         * Launches the ImageViewerScreen
         */
        fun showImageViewerScreen(boldText: String, images: ArrayList<String>)

        /**
         * Opens an attachment by its display name and its file name.
         */
        fun viewAttachment(attachmentName: String, fileName: String)
    }

    /**
     * Define the interface which defines how the presenter handles permissions used
     * in handling attachments.
     */
    interface Permission {

        /**
         * Prompt the user to specify a file read permission.
         *
         * @param permissions The file read permissions to be requested.
         */
        fun requestBrowseFileReadExternal(vararg permissions: String)

        /**
         * Prompt the user to specify a camera permission.
         *
         * @param permissions The camera permissions to be requested.
         */
        fun requestPictureCamera(permissions: Array<String>)

        /**
         * Prompt the user to specify a file write permission.
         *
         * @param permissions The file write permissions to be requested.
         */
        fun requestPictureWriteExternal(permissions: Array<String>)

        /**
         * Prompt the user to specify an audio permission.
         *
         * @param permissions The audio permissions to be requested.
         */
        fun requestVideoAudio(permissions: Array<String>)

        /**
         * Prompt the user to specify a camera permission.
         *
         * @param permissions The camera permissions to be requested.
         */
        fun requestVideoCamera(permissions: Array<String>)

        /**
         * Prompt the user to specify a camera and audio permissions.
         *
         * @param permissions The camera and audio permissions to be requested.
         */
        fun requestVideoCameraAudio(permissions: Array<String>)

        /**
         * Prompt the user to specify a file write permission.
         *
         * @param permissions The file write permissions to be requested.
         */
        fun requestVideoWriteExternal(permissions: Array<String>)

        /**
         * Revoke URI permissions for the camera to access the determined image URI.
         */
        fun revokeUriPermissionsForCamera()
    }

    /** The [BasePresenter] for the Task Attachment's Presenter.  */
    interface Presenter : BasePresenter {
        /**
         * Whether the task's attachments were updated.
         */
        var isTaskAttachmentsUpdated: Boolean

        /**
         * Refreshes the shown attachments after the given attachment changed.
         */
        fun reloadAttachments(taskAttachment: TaskAttachment)

        /**
         * Displays the current attachments in the grid and list.
         */
        fun showAttachments()

        /**
         * Starts the download of a document attachment.
         */
        fun onDownloadDocumentClicked(taskAttachment: TaskAttachment)

        /**
         * Whether adding an attachment was triggered.
         */
        var isAddAttachmentTriggered: Boolean

        /**
         * The current [ServiceType] of the selected Task.
         */
        var taskServiceType: ServiceType?

        /**
         * Invoke a media storage action from the camera.
         */
        fun capturePhoto()

        /**
         * Invoke a media storage action from the audio and camera.
         */
        fun recordVideo()

        /**
         * Invoke a file storage action.
         */
        fun browseFile()

        /**
         * Handles the case where no file browser is available.
         */
        fun handleNoAvailableFileBrowser()

        /**
         * Invoked when a video capture operation is requested.
         */
        fun onRequestRecordVideo()

        /**
         * Invoked when a picture capture operation is requested.
         */
        fun onRequestCapturePhoto()

        /**
         * Invoked when a file browse operation is requested.
         */
        fun onRequestBrowseFile()

        /**
         * Launches the image viewer screen.
         */
        fun showImageViewerScreen(boldText: String, images: ArrayList<String>)

        /**
         * Passes the display name and file name through to the navigator.
         */
        fun viewAttachment(attachmentName: String, fileName: String)
        /**
         * Invoked when a photo is captured.
         *
         * @param compressedUri The URI containing the photo.
         */
        fun onPhotoCaptured(compressedUri: Uri)

        /**
         * Invoked when a video is to be played.
         *
         * @param filePath File path source of the video.
         */
        fun playVideo(filePath: String)

        /**
         * Invoked when a video is captured.
         *
         * @param compressedUri The URI for the video to compress.
         */
        fun onVideoRecorded(compressedUri: Uri)

        /**
         * Returns whether or not the attachment is allowed to be deleted.
         */
        fun isDeleteAttachmentEnabled(taskAttachment: TaskAttachment): Boolean

        /**
         * Invoked when a document is selected.
         *
         * @param uri The [Uri] of the selected document.
         */
        fun onDocumentSelected(uri: Uri)

        /**
         * Remove an attachment from the displayed list of attachments.
         *
         * @param taskAttachment Task attachment to remove.
         */
        fun removeMediaAttachment(taskAttachment: TaskAttachment)

        /**
         * Remove a document attachment from the displayed list of attachments.
         *
         * @param taskAttachment Document task attachment to remove.
         */
        fun removeDocumentAttachment(taskAttachment: TaskAttachment)

        /**
         * Refresh attachment task data.
         *
         * @param task Task to fetch the attachments from.
         */
        fun onTaskLoaded(task: Task)

        /**
         * Refresh attachment [ServiceType] data.
         *
         * @param taskScreen [TaskScreen] to fetch the allowed [ServiceType]s from.
         */
        fun onTaskScreenLoaded(taskScreen: TaskScreen)
    }
}
