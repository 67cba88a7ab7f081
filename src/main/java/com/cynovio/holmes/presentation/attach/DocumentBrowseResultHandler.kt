/*
 * Checks a picked or transcoded file before it is attached. It rejects a null file or a missing
 * mime type, and rejects a non-video file whose extension is not configured. Otherwise it passes
 * the file and its size to the presenter. A size given through setOriginalVideoFileSize is used
 * for exactly one later result and then dropped.
 */
package com.cynovio.holmes.presentation.attach

import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.util.FileUtil
import java.io.File

/**
 * An [IntentFileResultHandler] for a file picked in a file browser or a transcoded video: accepts
 * videos and the file types (extensions) the setup allows, and hands the file to the presenter.
 */
class DocumentBrowseResultHandler(
        view: IntentFileResultHandler.View,
        presenter: IntentFileResultHandler.Presenter,
        private val settingsDataSource: SettingsDataSource,
        permissionProvider: PermissionProvider
) : IntentFileResultHandler(view, presenter, permissionProvider) {

    private var originalVideoFileSize: Long? = null

    /** The size of the video before transcoding; the next result is handed on with it. */
    fun setOriginalVideoFileSize(size: Long) {
        originalVideoFileSize = size
    }

    override fun onResult(fileAttachment: FileAttachment?): Boolean {
        if (fileAttachment?.file == null) return false
        val size = originalVideoFileSize
        // The stored size is cleared before validation, so even a rejected file uses it up. Only a
        // null file leaves it for the next result.
        originalVideoFileSize = null

        if (fileAttachment.mimeType.isNullOrEmpty()) {
            view.showFileUnknownErrorMessage(fileAttachment.originalFilename)
            return false
        }
        val extension = File(fileAttachment.originalFilename).extension
        // Videos skip the extension list. For other files the match ignores case, so "PDF" matches
        // a configured "pdf".
        if (!FileUtil.isVideoType(fileAttachment.mimeType)
                && settingsDataSource.attachmentFileTypes.none { it.equals(extension, ignoreCase = true) }) {
            view.showFileNotSupportedErrorMessage(extension)
            return false
        }
        // Without a stored original size, the length of the copied file is reported instead.
        presenter.attemptAddAttachment(fileAttachment, size ?: fileAttachment.file.length())
        return true
    }
}
