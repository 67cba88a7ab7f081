/*
 * Manages a form field that holds one attachment. It builds the attachment's URL and formats its
 * capture date and location for display. It also clears the attachment on deletion and saves a
 * newly captured file through a use case. All state lives on the formField, which the code casts
 * to FormField. Deletion is driven by events: deleteAttachmentClicked asks for confirmation, and
 * the view then calls deleteAttachmentCancelled or deleteAttachmentConfirmed. Subclasses decide
 * which events to post after a save or delete.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.net.Uri
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.android.MimeTypeMapCompat
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.task.domain.usecase.DeleteAttachmentRequest
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.NetworkUtil
import com.cynovio.holmes.util.TaskAttachmentUtil
import com.cynovio.holmes.util.isFileEmpty
import com.cynovio.holmes.widget.Field
import java.text.MessageFormat
import java.util.Date
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Each dependency defaults to an InjectionCore or singleton provider, and callers can pass
 * replacements through the constructor.
 */
abstract class AttachmentWidgetModel(
        formField: Field,
        editable: Boolean,
        taskScreen: String,
        private val useCaseHandler: UseCaseHandler = InjectionCore.provideUseCaseHandler(),
        private val addAttachmentToFormFieldUseCase: UseCase<UseCaseRequest<FormField>, UseCaseResponse<Void>> = InjectionCore.provideAddAttachmentToFormFieldUseCase(LocationAwareApplication.context),
        private val remoteConfig: RemoteConfigDataSource = InjectionCore.provideRemoteConfigDataSource(),
        private val sessionPreferences: SessionValuesDataSource = SessionLocalDataSource.getInstance(),
        private val deleteAttachmentUseCase: UseCase<UseCaseRequest<DeleteAttachmentRequest>, UseCaseResponse<Unit>> = InjectionCore.provideDeleteAttachmenetUseCase()
) : EditableFormWidgetModel(formField, editable, taskScreen) {

    companion object {
        /**
         * The {0} slot takes the attachment id, which attachmentUrl passes to
         * NetworkUtil.formatUrl.
         */
        const val API_ATTACHMENT = "/api/attachment/{0}"
    }

    // initial value is written to the backing field directly, without logging or events
    override var isDisplayed: Boolean = isVisibleByDefault && !formField.isHidden(taskScreen)
        set(value) {
            // The log runs before the equality check, so every assignment is logged, even one that
            // changes nothing.
            Logger.d((this::class.simpleName ?: "").withTopic("field_rules"), "setting isDisplayed for: $label($mobileFieldId) from $field to $value")
            // Returning early means setting the same value twice posts no event and does not clear
            // the attachment again.
            if (field == value) return

            // The field is updated synchronously. Only the event and the deletion run later on the
            // main scope, so readers see the new value before the event arrives.
            field = value
            MainScope().launch {
                if (value) {
                    Logger.d((this::class.simpleName ?: "").withTopic("field_rules"), "sending showItem event for: $label($mobileFieldId)")
                    event.value = FormWidgetEvent.ShowItem(this@AttachmentWidgetModel)
                } else {
                    Logger.d((this::class.simpleName ?: "").withTopic("field_rules"), "sending hideItem event for: $label($mobileFieldId)")
                    event.value = FormWidgetEvent.HideItem(this@AttachmentWidgetModel)
                    // Hiding a field also wipes its value and attachment. Passing true lets the
                    // subclass post its delete event.
                    deleteAttachmentConfirmed(true)
                }
            }
        }

    /**
     * Every accessor that uses a hard cast like this one needs formField to be a FormField.
     */
    private val capturedLocation get() = (formField as FormField).attachment?.capturedLocation


    fun deleteAttachmentCancelled() {
        // This ends the confirmation flow without touching the field.
        event.value = FormWidgetEvent.CloseDeleteConfirmation
    }

    open fun deleteAttachmentClicked() {
        // The attachment is only removed once deleteAttachmentConfirmed is called.
        event.value = FormWidgetEvent.ShowDeleteConfirmation
    }

    /**
     * shouldPostEvent defaults to false, so a user-confirmed delete passes nothing unless the
     * caller says otherwise.
     */
    open fun deleteAttachmentConfirmed(shouldPostEvent: Boolean = false) {
        formField.apply {
            mobileValue = null
            value = null
        }
        // The attachment is read before it is nulled on the next line, so the delete use case
        // still receives it.
        val attachment = (formField as FormField).attachment
        (formField as FormField).attachment = null
        formField.isDirty = true
        setFormFieldValue(null)
        // With no attachment, the values are still cleared, but no delete request runs and no
        // deleted event is posted.
        attachment?.let { taskAttachment ->
            useCaseHandler.execute(deleteAttachmentUseCase, UseCaseRequest(DeleteAttachmentRequest(taskAttachment)), {
                Logger.d((this::class.simpleName ?: "").withTopic("task_sync"), "Attachment removed: ${taskAttachment.fileName}")
            }, {
                Logger.e((this::class.simpleName ?: "").withTopic("task_sync"), "Attachment remove failed for: ${taskAttachment.fileName}", it)
            })
            // This runs right after the request is handed to the handler and does not wait for its
            // success or error callback.
            postAttachmentDeletedEvent(shouldPostEvent)
        }
    }

    /**
     * A server id wins and gives a remote URL. Otherwise a non-blank mobileValue is returned as
     * is; otherwise the result is null.
     */
    val attachmentUrl: String? get() = (formField as FormField).attachment?.id?.let {
        NetworkUtil.formatUrl(sessionPreferences.baseUrl, API_ATTACHMENT, it)
    }
        ?: formField.mobileValue.let { if (it.isNullOrBlank()) null else it }

    /**
     * A missing attachment and a missing capture date both fall back to the same localized
     * message.
     */
    val capturedDateFormatted: String get() = (formField as FormField).attachment?.capturedDateTime?.let {
        DateTimeUtil.MOBILE_DATE_FORMAT.format(it)
    }
            ?: LocationAwareApplication.context.getString(R.string.lbl_photo_no_captured_date_found)

    val hasActiveUrl: Boolean get() = hasAttachmentUrl && !isAttachmentArchived

    val hasAttachmentUrl: Boolean get() = attachmentUrl != null

    val hasLocation: Boolean get() = (formField as FormField).attachment?.let { TaskAttachmentUtil.isAttachmentLocationAvailable(it) } ?: false

    /**
     * This is true if either mobileValue or value is non-blank. For example, a blank mobileValue
     * with value "x" counts as a value.
     */
    val hasValue: Boolean get() {
        val isTaken = formField.mobileValue
        return !(isTaken.isNullOrBlank() && formField.value.isNullOrBlank())
    }

    val latLongFormatted: String get() {
        val latitude = capturedLocation?.latitude
        val longitude = capturedLocation?.longitude
        // With no captured location, this yields "null , null" rather than null.
        return "$latitude , $longitude"
    }

    val locCapturedDateTimeFormatted: String? get() {
        return capturedLocation?.timestamp?.let {
            DateTimeUtil.MOBILE_DATE_FORMAT.format(it)
        }
    }

    val locationAccuracyFormatted: String? get() {
        return capturedLocation?.accuracy?.let {
            MessageFormat.format(LocationAwareApplication.context.getString(R.string.lbl_photo_accuracy), it)
        }
    }

    abstract fun postAttachmentDeletedEvent(shouldPostEvent: Boolean)

    /**
     * A missing mobileValue counts as empty, so the check only inspects local files.
     */
    val isEmptyFile: Boolean get() =
            (formField as FormField).mobileValue?.let { Uri.parse(it).isFileEmpty() }
                    ?: true

    /**
     * An attachment counts as from the web when it carries a server id.
     */
    val isFromWeb: Boolean
        get() = (formField as FormField).attachment?.id != null

    abstract fun postAttachmentSavedEvent()

    /**
     * This builds a new TaskAttachment for a freshly captured file and saves it asynchronously.
     */
    fun setAttachment(fileName: String, fileSize: Long, mobileFileName: String) {
        (formField as? FormField)?.apply {
            var fileExtension = fileName
            // The extension is everything after the first dot, so "a.tar.gz" gives "tar.gz". A
            // name with no dot is passed whole.
            val dotIndex = fileName.indexOf(".")
            if (dotIndex != -1) {
                fileExtension = fileName.substring(dotIndex + 1)
            }

            attachment = TaskAttachment().also {
                it.fileName = fileName
                it.fileSize = fileSize
                it.capturedDateTime = DateTimeUtil.dateAndConvertToWebformatToDate
                it.mobileFileName = mobileFileName
                it.mimeType = MimeTypeMapCompat.getMimeTypeFromExtension(fileExtension)
                it.authorId = sessionPreferences.agentId
                it.tenantId = sessionPreferences.tenantId
                // The current location is requested with the remote-config maximum age. If none
                // comes back, the attachment is stored without a location and only a warning is
                // logged.
                val location = sessionPreferences.getCurrentLocation(remoteConfig.locationMaxAgeInMillis)
                if (location != null) {
                    it.capturedLocation = AddressEntity(location.latitude, location.longitude).apply {
                        accuracy = location.accuracy
                        timestamp = Date(location.time)
                    }

                } else {
                    Logger.w(this@AttachmentWidgetModel::class.simpleName ?: "", "No location was captured when photo is captured for field  $label")
                }


            }
            // The field is marked dirty before the asynchronous save, so it stays dirty even if
            // the save fails.
            isDirty = true
            MainScope().launch {
                try {
                    // This suspends until the use case finishes, so the log and the saved event
                    // below only follow a completion that did not throw.
                    useCaseHandler.executeSuspending(addAttachmentToFormFieldUseCase, UseCaseRequest(this@apply))

                    Logger.i(this@AttachmentWidgetModel::class.simpleName ?: "", "New photo[$mobileFileName] taken for form field = ${label}")

                    postAttachmentSavedEvent()
                } catch (ex: Exception) {
                    // On failure the attachment stays set on the field and no saved event is
                    // posted.
                    Logger.e(this::class.simpleName ?: "", "Error encountered while adding attachment to form field.", ex)
                }
            }
        }
    }
}
