/*
 * Handles a recorded video by starting a transcode into a new private file. The
 * TranscodeProgressListener it passes in, together with the collaborators it needs, takes over
 * what happens as the transcode runs. Only one transcode runs per task number: if one is already
 * running, the view shows a message and the call still reports the result as handled. A null
 * attachment or any exception gives false, and the exception is logged.
 */
package com.cynovio.holmes.presentation.attach

import android.content.Context
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskVideoTranscodeDataSource
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.util.FileUtil
import com.cynovio.holmes.util.VideoTranscoder
import org.m4m.Uri

/**
 * Handles a recorded video by transcoding it and attaching it to the task.
 */
class RecordVideoResultHandler(
        view: IntentFileResultHandler.View,
        presenter: IntentFileResultHandler.Presenter,
        permissionProvider: PermissionProvider,
        private val taskVideoTranscodeDataSource: TaskVideoTranscodeDataSource,
        private val taskNumber: String,
        private val context: Context,
        private val documentBrowseResultHandler: DocumentBrowseResultHandler,
        private val sessionValuesDataSource: SessionValuesDataSource,
        private val remoteConfigDataSource: RemoteConfigDataSource)
    : IntentFileResultHandler(view, presenter, permissionProvider) {

    /**
     * Holds the transcoder most recently started. It is assigned inside apply, before transcode is
     * called.
     */
    private var videoTranscoder: VideoTranscoder? = null

    /**
     * Handle the incoming video file.
     */
    public override fun onResult(attachment: FileAttachment?): Boolean {
        if (attachment == null) {
            return false
        }

        try {
            Logger.i(TAG, "Adding captured image to attachment..")

            // Returns true here so the caller treats the video as handled even though it is not
            // transcoded.
            if (taskVideoTranscodeDataSource.isTranscodingAttachment(taskNumber)) {
                view.showTranscodeInProgressMessage()
                return true
            }

            // The output file is named from the original file name. A null attachment.file throws
            // at the !!, which the catch below turns into false.
            FileUtil.getNewTranscodedVideoPrivateFile(context, attachment.originalFilename).path.let { outputPath ->
                val transcodeOutput = Uri(outputPath)
                VideoTranscoder(context, attachment.file!!.path, transcodeOutput).apply {
                    videoTranscoder = this
                }.transcode(TranscodeProgressListener(
                        attachment,
                        transcodeOutput,
                        taskNumber,
                        view,
                        presenter,
                        context,
                        taskVideoTranscodeDataSource,
                        documentBrowseResultHandler,
                        context.contentResolver,
                        sessionValuesDataSource,
                        remoteConfigDataSource))
            }

            // True means the transcode started, not that it finished.
            return true
        } catch (ex: Exception) {
            Logger.e(TAG, "Error attaching video to task.", ex)
        }
        return false
    }

    companion object {
        val TAG: String = RecordVideoResultHandler::class.java.simpleName
    }
}
