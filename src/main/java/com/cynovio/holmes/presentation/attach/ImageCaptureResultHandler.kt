/*
 * Handles a camera capture. The image is resized, copied to the public gallery when the base class
 * allows it, tagged with a recent device location, and passed to the presenter as an attachment.
 * The base class's onResult(Uri) builds the FileAttachment and then calls this method. The media
 * views are refreshed only after the presenter accepts the image.
 */
package com.cynovio.holmes.presentation.attach

import android.net.Uri
import android.widget.BaseAdapter

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.domain.model.LatLongGeolocation
import com.cynovio.holmes.domain.usecase.task.InvalidMimeTypeException
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.util.FileUtil

/**
 * An [IntentFileResultHandler] implementation that handles an image
 * captured by the camera.
 */
class ImageCaptureResultHandler(
        view: IntentFileResultHandler.View,
        presenter: IntentFileResultHandler.Presenter,
        permissionProvider: PermissionProvider,
        val sessionValuesDataSource: SessionValuesDataSource,
        val remoteConfigDataSource: RemoteConfigDataSource
) : IntentFileResultHandler(view, presenter, permissionProvider) {

    public override fun onResult(fileAttachment: FileAttachment?): Boolean {
        if (fileAttachment == null) return false

        val mediaAdapter: BaseAdapter = view.getMediaGridAdapter()

        // The resized file, not the captured original, is what gets attached and copied, and its
        // length is the size reported to the presenter.
        val capturedImageFile = FileUtil.resizeImage(fileAttachment.file!!, LocationAwareApplication.context, true)
        val capturedImageUri = Uri.fromFile(capturedImageFile)
        capturedImageFile?.let { copyFileToPublicDirectory(it) }

        Logger.d(TAG, "Adding captured image to attachment..")

        // The captured image is tagged with the device's current location.
        val currentLocation = sessionValuesDataSource.getCurrentLocation(remoteConfigDataSource.locationMaxAgeInMillis)
        // Geolocation is null when the session has no location within the max age set in remote
        // config.
        val geoLocation = currentLocation?.let { LatLongGeolocation(it.latitude, it.longitude) }

        try {
            presenter.addAttachment(capturedImageUri, fileAttachment.originalFilename, capturedImageFile!!.length(), geoLocation)
        } catch (e: InvalidMimeTypeException) {
            Logger.w(TAG, "Invalid Mimetype: $capturedImageUri")
            // Returning here leaves the media views unchanged.
            return false
        }

        Logger.d(TAG, "Adding captured image to attachment..")

        // The adapter is read after addAttachment, so an empty view and a hidden grid mean no
        // media was attached.
        val empty = mediaAdapter.isEmpty
        view.showEmptyMediaView(empty)
        view.showMediaGrid(!mediaAdapter.isEmpty())

        return true
    }

    companion object {

        private val TAG = ImageCaptureResultHandler::class.java.simpleName
    }
}
