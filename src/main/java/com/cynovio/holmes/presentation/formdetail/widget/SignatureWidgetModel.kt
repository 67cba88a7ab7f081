/*
 * Drives a signature field on top of the attachment widget model. setSignature saves the Photo
 * through photoService and keeps it in signatureImage. It also stores the photo id in
 * formField.mobileValue and registers a generated image file name as both value and attachment.
 * getSignatureImage and isSignatureEmpty read the picture back, falling back to a lookup by the
 * stored id. For fields whose lock type is locking, each value change posts a LockCreatedEvent or
 * LockRemovedEvent, and onLockRemoved may delete this signature when another lock goes away.
 * Deletions and saves are reported as FormWidgetEvents carrying a SyncTrigger.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.camera.MediaType
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.domain.usecase.task.SyncTrigger
import com.cynovio.holmes.model.LockFieldType
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Photo
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.formdetail.broadcast.event.LockCreatedEvent
import com.cynovio.holmes.presentation.formdetail.broadcast.event.LockRemovedEvent
import com.cynovio.holmes.presentation.taskdetail.model.FormLock
import com.cynovio.holmes.service.PhotoService
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.widget.Field
import com.google.common.eventbus.EventBus

class SignatureWidgetModel(formField: Field,
                           editable: Boolean,
                           taskScreen: String,
                           useCaseHandler: UseCaseHandler = InjectionCore.provideUseCaseHandler(),
                           addAttachmentToFormFieldUseCase: UseCase<UseCaseRequest<FormField>, UseCaseResponse<Void>> = InjectionCore.provideAddAttachmentToFormFieldUseCase(LocationAwareApplication.context),
                           remoteConfig: RemoteConfigDataSource = InjectionCore.provideRemoteConfigDataSource(),
                           sessionPreferences: SessionValuesDataSource = SessionLocalDataSource.getInstance(),
                           private val photoService: PhotoService = PhotoService()
) : AttachmentWidgetModel(formField, editable, taskScreen, useCaseHandler = useCaseHandler, addAttachmentToFormFieldUseCase = addAttachmentToFormFieldUseCase, remoteConfig = remoteConfig, sessionPreferences = sessionPreferences) {

    private val globalEventBus: EventBus = EventBusFactory.instance.eventBus

    /**
     * Set only by setSignature; until then getSignatureImage looks the photo up by id.
     */
    private var signatureImage: Photo? = null

    private fun getLockType(): LockFieldType {
        // A field that is not a FormField passes null to fromInt.
        return LockFieldType.fromInt((formField as? FormField)?.lockFieldType)
    }

    public override fun deleteAttachmentClicked() {
        Logger.i("FormLocking", "delete clicked")
        // Locking fields ask for confirmation first; all others delete at once.
        if (getLockType().isLocking){
            event.value = FormWidgetEvent.ShowDeleteConfirmation
        } else {
            deleteAttachmentConfirmed()
        }
    }

    fun getSignatureImage(): Photo? {
        // The looked-up photo is not cached, so each call without a cached image queries
        // photoService again; a mobileValue that is not an integer gives null.
        if (signatureImage == null && formField.mobileValue != null) {
            val photoId = formField.mobileValue?.toIntOrNull() ?: return null
            return photoService.find(photoId)
        }
        return signatureImage
    }

    override fun hashCode(): Int {
        return hashCode
    }

    override val isDisabled: Boolean get() {
        // Replaces the parent rule with only the task-screen flag and editability.
        return isDisabledInTaskScreen || !isEditable
    }

    val isSignatureEmpty: Boolean
        get() {
            val image = getSignatureImage()
            // True when there is no image, its bytes are null, or the bytes are empty.
            return image?.imageBytes == null || getSignatureImage()?.imageBytes?.isEmpty() ?: false
        }

    override fun onLockRemoved(formLock: FormLock) {
        super.onLockRemoved(formLock)

        // The !! below throws for a FormLock without a lock type, and the cast requires formField
        // to be a FormField.
        val otherLockType = formLock.lockFieldType
        val field = formField as FormField
        val hasValue = !field.mobileValue.isNullOrEmpty() || !field.value.isNullOrEmpty()
        val fieldLockType = field.lockFieldType
        val sameHeader = headerId == formLock.headerId
        val sameForm = formId == formLock.formId
        // A larger intValue is treated as a lower lock level, so these flags test each lock
        // against the HEADER and FORM levels.
        val lowerLockType = otherLockType!!.intValue > LockFieldType.HEADER.intValue
        val lowerFormLockType = otherLockType.intValue > LockFieldType.FORM.intValue
        val lowerFieldLockType = fieldLockType > LockFieldType.HEADER.intValue
        val lowerFormFieldLockType = fieldLockType > LockFieldType.FORM.intValue

        // Deletion only happens when the field has a value, both locks are locking, and the removed
        // lock is in the same header, or in the same form with a lower lock level on either side.
        if (hasValue && LockFieldType.fromInt(fieldLockType).isLocking && otherLockType.isLocking && (sameHeader || sameForm && (lowerFieldLockType || lowerLockType
                || lowerFormFieldLockType || lowerFormLockType))) {
            deleteAttachmentConfirmed()
            // This removal event goes to the inherited eventBus, while setFormFieldValue posts to
            // globalEventBus.
            eventBus.post(LockRemovedEvent(createFormLock(field)))
        }

    }

    override fun postAttachmentDeletedEvent(confirmed: Boolean) {
        Logger.d(
                (SignatureWidgetModel::class.simpleName ?: "").withTopic("task_sync"),
                "Signature deleted.")
        // The cast throws for a field that is not a FormField; confirmed is passed through
        // unchanged.
        event.value = FormWidgetEvent.AttachmentDeleted(formField as FormField, SyncTrigger.SignatureDeleted, confirmed)
    }

    override fun postAttachmentSavedEvent() {
        Logger.d(
                (SignatureWidgetModel::class.simpleName ?: "").withTopic("task_sync"),
                "Signature saved.")
        event.value = FormWidgetEvent.AttachmentSaved(formField as FormField, SyncTrigger.SignatureAttached)
    }

    override fun setFormFieldValue(value: String?, fromUser: Boolean, updateIdentifier: Boolean) {
        // The parent stores the value first, and lock events follow only for locking fields.
        super.setFormFieldValue(value, fromUser, updateIdentifier)
        val field = formField as FormField
        val clearedValue = value == null
        if (!getLockType().isLocking) return
        // Only null counts as cleared, so an empty string posts LockCreatedEvent.
        if (clearedValue) {
            globalEventBus.post(LockRemovedEvent(createFormLock(field)))
        } else {
            globalEventBus.post(LockCreatedEvent(createFormLock(field)))
        }
    }

    fun setSignature(photo: Photo) {
        // The photo is saved and cached before its id goes into mobileValue, and the value is set
        // before setAttachment, so a locking field posts LockCreatedEvent first.
        photoService.save(photo)
        signatureImage = photo
        formField.mobileValue = photo.id.toString()
        val attachmentName = MediaType.IMAGE.generateFileName()
        setFormFieldValue(attachmentName)
        // Missing image bytes give a size of 0.
        setAttachment(attachmentName, photo.imageBytes?.size?.toLong() ?: 0L, photo.id.toString())
    }

    fun takeSignatureClicked() {
        event.value = FormWidgetEvent.ShowSignatureDialog
    }

    private fun createFormLock(formField: FormField): FormLock {
        // form!! throws when the field has no form; the header id comes from this widget, not from
        // the field.
        return FormLock.Builder()
                .setLockFieldType(LockFieldType.fromInt(formField.lockFieldType))
                .setFormId(formField.form!!.formMobileId)
                .setHeaderId(headerId)
                .build()
    }

    companion object {
        /**
         * Shared by all instances, so every SignatureWidgetModel returns the same hashCode.
         */
        val hashCode = SignatureWidgetModel::class.hashCode()
    }
}
