/*
 * Backs a form photo field by turning a captured image file into the field's value and attachment,
 * and by posting widget events for preview, capture, save and delete. setPhotoUrl is the main
 * path. It rejects empty files, reads EXIF from the original and optionally resizes. It then
 * writes the new URI into the field, stamps the session location into the image, may copy it to
 * the public gallery, and finally passes name, size and URI to setAttachment.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.media.ExifInterface
import android.net.Uri

import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.usecase.task.SyncTrigger
import com.cynovio.holmes.location.utils.LocationConverter
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.service.PhotoService
import com.cynovio.holmes.util.FileUtil
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.NetworkUtil
import com.cynovio.holmes.widget.Field

import java.io.File
import java.io.IOException

class PhotoWidgetModel(
        formField: Field,
        disabled: Boolean,
        taskScreen: String,
        private val permissionProvider: PermissionProvider,
        useCaseHandler: UseCaseHandler = InjectionCore.provideUseCaseHandler(),
        addAttachmentToFormFieldUseCase: UseCase<UseCaseRequest<FormField>, UseCaseResponse<Void>>
            = InjectionCore.provideAddAttachmentToFormFieldUseCase(LocationAwareApplication.context),
        private val remoteConfig: RemoteConfigDataSource = InjectionCore.provideRemoteConfigDataSource(),
        private val sessionPreferences: SessionValuesDataSource = SessionLocalDataSource.getInstance(),
        private val photoService: PhotoService = PhotoService()
): AttachmentWidgetModel(formField, disabled, taskScreen, useCaseHandler, addAttachmentToFormFieldUseCase, remoteConfig, sessionPreferences) {
    companion object {
        /**
         * Computed once from the class object, so every PhotoWidgetModel instance reports this
         * same hash.
         */
        val hashCode: Int = PhotoWidgetModel::class.hashCode()

        private val TAG = PhotoWidgetModel::class.java.simpleName
    }

    override fun hashCode(): Int = hashCode

    /**
     * A locally stored file name wins. Otherwise the URL is built from the session base URL, with
     * webPath (or an empty string when it is null) placed into the attachment path.
     */
    private fun getAttachmentUri(attachment: TaskAttachment): String = attachment.mobileFileName ?:
            NetworkUtil.formatUrl(sessionPreferences.baseUrl, "/api/attachment/{0}", attachment.webPath ?: "")

    override fun postAttachmentDeletedEvent(deleted: Boolean) {
        Logger.d((PhotoWidgetModel::class.simpleName ?: "").withTopic("task_sync"), "Photo deleted.")
        // The unchecked cast throws ClassCastException if the field is not a FormField; the saved
        // event below has the same requirement.
        event.value = FormWidgetEvent.AttachmentDeleted(formField as FormField, SyncTrigger.PhotoDeleted, deleted)
    }

    override fun postAttachmentSavedEvent() {
        Logger.d((PhotoWidgetModel::class.simpleName ?: "").withTopic("task_sync"), "Photo saved.")
        event.value = FormWidgetEvent.AttachmentSaved(formField as FormField, SyncTrigger.PhotoAttached)
    }

    /**
     * Does nothing unless the field is a FormField with an attachment. The gallery receives either
     * the local file name or the server URL.
     */
    fun previewClicked() {
        (formField as? FormField)?.attachment?.let {
            event.value = FormWidgetEvent.OpenGallery(getAttachmentUri(it))
        }
    }

    fun setPhotoUrl(photoUrl: String) {
        val file = File(photoUrl)
        // File.length() is also 0 for a missing file, so in both cases the field and attachment
        // are left untouched.
        if (file.length() == 0L) {
            Logger.w(TAG, "Unable to attach photo, content is empty.")
            return
        }

        // EXIF is read from the original before any resize so its tags can be passed to the
        // location writer below. A read failure is logged, and that step then gets null.
        val exif: ExifInterface? = try {
            ExifInterface(photoUrl)
        } catch (ex: IOException) {
            Logger.e(TAG, ex.messageOrClassname())
            null
        }

        val locationGenerator = LocationConverter()
        var editedFile: File? = file
        Logger.i(TAG, "Should retain original image: ${formField.shouldRetainOriginalImage()}")
        // Resize the image unless the field asks to keep the original.
        if (!formField.shouldRetainOriginalImage()) {
            val isDownSamplingEnabled = true
            editedFile = FileUtil.resizeImage(file, LocationAwareApplication.context, isDownSamplingEnabled)
        }

        // A null result from resizing skips every update, so the field keeps its previous value
        // and attachment.
        if (editedFile != null) {
            val uri = Uri.fromFile(editedFile)

            // mobileValue holds the full file URI, value holds only its last path segment, and any
            // earlier error is cleared.
            formField.apply {
                mobileValue = uri.toString()
                value = uri.lastPathSegment
                error = null
            }
            val location = sessionPreferences.getCurrentLocation()
            // Location tags are written into the edited file's path, using the EXIF read from the
            // original.
            uri.encodedPath?.let { locationGenerator.photoExifGenerator(location, it, exif) }
            val savePhotoToGallery = SettingsLocalDataSource.instance.isSavePhotoToGallery
            // The gallery copy needs both the user setting and write-storage permission; without
            // either, it is skipped.
            if (savePhotoToGallery && permissionProvider.hasWriteStoragePermission()) {
                FileUtil.copyMediaToPublicFolder(editedFile, FileUtil.getMimeTypeFrom(uri) ?: "", LocationAwareApplication.context)
            }

            val path = uri.lastPathSegment ?: ""
            // Size is read from the edited file, so a resized photo reports its new length.
            setAttachment(path, editedFile.length(), uri.toString())
        }
    }

    /**
     * The event carries this model itself to whoever handles the capture.
     */
    fun takePhotoClicked() {
        event.value = FormWidgetEvent.TakePhoto(this)
    }
}
