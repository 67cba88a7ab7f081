/*
 * Tracks one video transcode for a task and keeps the attachment grid, a per-task transcoding flag
 * and the event bus in step with it. On start it sets the flag, posts an event and adds the
 * original file as a placeholder attachment. Progress then updates that placeholder's bar, matched
 * by file name. On success the placeholder is swapped for the transcoded file; on error the user
 * chooses between a retry with this same listener and keeping the original. View and presenter
 * work is posted to a main-looper handler.
 */
package com.cynovio.holmes.presentation.attach

import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.extensions.any.ifNotNull
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskVideoTranscodeDataSource
import com.cynovio.holmes.domain.model.LatLongGeolocation
import com.cynovio.holmes.domain.usecase.task.InvalidMimeTypeException
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.presentation.taskdetail.VideoTranscodeEvent
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.FileUtil
import com.cynovio.holmes.util.ToastManager
import com.cynovio.holmes.util.VideoTranscoder
import org.m4m.IProgressListener
import java.io.File

class TranscodeProgressListener(
    private val originalFile: FileAttachment,
    private val transcodedFileUri: org.m4m.Uri,
    private val taskNumber: String,
    internal var view: IntentFileResultHandler.View,
    private var presenter: IntentFileResultHandler.Presenter,
    private val context: Context,
    private val taskVideoTranscodeDataSource: TaskVideoTranscodeDataSource,
    private val documentBrowseResultHandler: DocumentBrowseResultHandler,
    private val contentResolver: ContentResolver,
    private val sessionValuesDataSource: SessionValuesDataSource,
    private val remoteConfigDataSource: RemoteConfigDataSource
) : IProgressListener {

    /**
     * Stays null until onMediaStart adds the placeholder, and also when that add throws
     * InvalidMimeTypeException; onMediaDone then skips the removal.
     */
    private var originalTaskAttachment: TaskAttachment? = null
    /**
     * Bound to the main looper, so every posted block touches the view and presenter on the main
     * thread, whatever thread calls these callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val eventBus = EventBusFactory.getInstance().eventBus

    override fun onMediaStart() {
        handler.post {
            taskVideoTranscodeDataSource.setIsTranscodingAttachment(taskNumber, true)

            eventBus!!.post(VideoTranscodeEvent(true))

            // Location is optional: a missing or too-old fix gives a null geolocation and the
            // attachment is added without one.
            val location: Location? = sessionValuesDataSource.getCurrentLocation(remoteConfigDataSource.locationMaxAgeInMillis)
            val geolocation: LatLongGeolocation? =
                if (location != null) LatLongGeolocation(location.latitude, location.longitude) else null
            try {
                // The original file is added first as a placeholder so the grid shows something
                // while transcoding runs; onMediaDone later removes this exact attachment by
                // reference. A retry keeps the placeholder of the first run.
                if (originalTaskAttachment == null) originalTaskAttachment = presenter.addAttachment(
                    Uri.fromFile(originalFile.file),
                    originalFile.originalFilename,
                    originalFile.file!!.length(),
                    geolocation
                )
            } catch (e: InvalidMimeTypeException) {
                Logger.e(
                    TAG,
                    "Invalid Mimetype: " + Uri.fromFile(originalFile.file)
                )
            }

            view.showEmptyMediaView(false)
            view.showMediaGrid(true)
        }
    }

    fun onMediaPause() {

    }

    override fun onMediaStop() {

    }

    /**
     * The flag and event are cleared straight away, before the dialog is posted, so the UI stops
     * showing a transcode in progress while the user decides.
     */
    override fun onError(e: Exception) {
        taskVideoTranscodeDataSource.setIsTranscodingAttachment(taskNumber, false)

        eventBus!!.post(VideoTranscodeEvent(false))

        Logger.e(TAG, "Error transcoding video.", e)
        handler.post {
            AlertManager.newDialog(
                context,
                context.getString(R.string.dialog_something_went_wrong_while_transcoding),
                context.getString(R.string.dialog_retry_transcoding),
                context.getString(R.string.dialog_yes),
                DialogInterface.OnClickListener { dialog, which ->
                    VideoTranscoder(
                        context,
                        originalFile.file!!.path,
                        transcodedFileUri
                    ).transcode(this)
                    ToastManager.forceShowToast(context, context.getString(R.string.toast_retrying_transcoding))
                },
                context.getString(R.string.dialog_no),
                DialogInterface.OnClickListener { dialog, which ->
                    val originalFileUri = Uri.fromFile(originalFile.file)
                    // The original's size is recorded before onResult, the same order that
                    // onMediaDone uses.
                    documentBrowseResultHandler.setOriginalVideoFileSize(originalFile.file!!.length())
                    // Declining hands the untranscoded original on as the final attachment, next
                    // to the placeholder already shown.
                    documentBrowseResultHandler.onResult(originalFileUri)
                    view.showEmptyMediaView(false)
                    view.showMediaGrid(true)
                    ToastManager.forceShowToast(context, context.getString(R.string.toast_revert_to_original_file))
                }
            )
                .show()
        }
    }

    override fun onMediaDone() {
        val transcodedFileString = transcodedFileUri.getString()
        // Builds a file-scheme Uri from the raw path string, so the string must be an absolute
        // filesystem path.
        val uri = Uri.Builder()
            .scheme("file")
            .path(transcodedFileString)
            .build()
        // This size is always the original file's length, not the transcoded one's, and it is set
        // before onResult runs.
        documentBrowseResultHandler.setOriginalVideoFileSize(originalFile.file!!.length())
        // Runs on the calling thread, before the main-thread block below.
        documentBrowseResultHandler.copyFileToPublicDirectory(File(transcodedFileString))

        // Replaces the original attachment with the transcoded file
        handler.post {
            // Removal uses the stored reference, so it only works if the adapter still holds that
            // same object.
            originalTaskAttachment.ifNotNull { originalTaskAttachment ->
                view.getMediaGridAdapter().view.removeMediaAttachment(originalTaskAttachment)

                FileUtil.deleteFileFromMediaStore(contentResolver, originalFile.file)
            }

            // The transcoded file is added only after the placeholder is removed, so the grid
            // never shows both.
            documentBrowseResultHandler.onResult(uri)

            // The flag and event are cleared last, after the grid swap.
            taskVideoTranscodeDataSource.setIsTranscodingAttachment(taskNumber, false)

            eventBus!!.post(VideoTranscodeEvent(false))
        }
    }

    override fun onMediaProgress(progress: Float) {
        handler.post {
            // Progress is keyed by the original file's name, which is the name the placeholder was
            // added under.
            view.getMediaGridAdapter().setTranscodeProgress(originalFile.file!!.name, progress)
        }
    }

    companion object {
        internal val TAG: String = TranscodeProgressListener::class.java.simpleName
    }
}
