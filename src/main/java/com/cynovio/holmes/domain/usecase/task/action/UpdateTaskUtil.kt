/*
 * Turns a Task into an UpdateTaskModel sync payload in one of three modes: every field and form
 * (getAllValues), only fields that carry data (getCurrentValues), or the changes against a
 * TaskSnapshot (getDiffFrom). Each entry point fills the same header values, then calls private
 * helpers for attachments, remarks, fields and forms; each helper returns null instead of an empty
 * list. The diff helpers match attachments by mobileTaskAttachmentId, remarks by mobileRemarkId
 * and fields by objectId, and send removed items with a deleted flag. Fields are grouped in maps
 * keyed by objectId, so calling assignObjectIdIfBlank first stops new fields from all sharing the
 * null key, where only the last one would survive.
 */
package com.cynovio.holmes.domain.usecase.task.action

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.cynovio.holmes.api.model.Address
import com.cynovio.holmes.api.model.UpdateTaskAttachmentModel
import com.cynovio.holmes.api.model.UpdateTaskFormFieldModel
import com.cynovio.holmes.api.model.UpdateTaskFormModel
import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.api.model.UpdateTaskRemarkModel
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.tasksnapshot.domain.model.TaskSnapshot
import com.cynovio.holmes.util.isFileEmpty
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.Date
import java.util.UUID

/**
 * The message defaults to an empty string, but the timestamp is force-unwrapped, so a remark
 * without one throws a NullPointerException. The attachment gets the same isDeleted flag as the
 * remark, and it becomes null when the remark has no attachment or the attachment has no mimeType.
 */
private val remarkToUpdateTaskRemarkModel: (Remark, isDeleted: Boolean) -> UpdateTaskRemarkModel =
    { remark: Remark, isDeleted: Boolean ->
        UpdateTaskRemarkModel(
            remark.message ?: "",
            remark.timestamp!!,
            convertToUpdateTaskAttachment(
                remark.attachment, isDeleted
            )
        )
    }

/**
 * Gives a random UUID objectId to each form, field and attachment that has neither a server id nor
 * an objectId. Returns true if at least one was assigned, so the caller can tell whether the task
 * changed.
 */
internal fun Task.assignObjectIdIfBlank(): Boolean {
    var updatedFieldNotBlank = false
    // The forms list and, further down, each fields list are replaced with new mutable lists
    // holding the same objects. The objectIds themselves are written onto those shared objects.
    this.forms = this.forms?.toMutableList()
    this.forms?.forEach { form ->
        if (form.id == null && form.objectId == null) {
            form.objectId = UUID.randomUUID().toString()
            updatedFieldNotBlank = true
        }
        form.fields = form.fields?.toMutableList()
        form.fields?.forEach { field ->
            if (field.id == null && field.objectId == null) {
                field.objectId = UUID.randomUUID().toString()
                // The form's objectId is read after the form step above, so a field under a new
                // form gets the UUID just assigned. A form that has an id but no objectId passes
                // null here.
                field.formObjectId = form.objectId
                updatedFieldNotBlank = true
            }
        }
    }
    // Attachments are changed in place in the existing list; unlike forms, the list is not copied.
    this.attachments?.forEach { attachment ->
        if (attachment.id == null && attachment.objectId == null) {
            attachment.objectId = UUID.randomUUID().toString()
            updatedFieldNotBlank = true
        }
    }

    return updatedFieldNotBlank
}

/**
 * Reads the whole file into memory in 11 KiB chunks and returns it as a single-line Base64 string
 * (NO_WRAP). Despite the name, the result is a String, not a byte array.
 */
private fun convertFileToByteArray(file: File): String {
    var inputStream: FileInputStream = FileInputStream(file);
    var outputStream: ByteArrayOutputStream = ByteArrayOutputStream()
    var buffer: ByteArray = ByteArray(1024 * 11)
    var len = 0
    // use closes the file stream even if a read throws. The in-memory output stream holds no file
    // handle.
    inputStream.use { stream ->
        while (stream.read(buffer).also { len = it } != -1) {
            outputStream.write(buffer, 0, len);
        }
    }
    val byteArray = outputStream.toByteArray()

    val encodedString: String =
        Base64.encodeToString(byteArray, Base64.NO_WRAP)

    return encodedString
}

private fun convertToUpdateTaskAttachment(
    taskAttachment: TaskAttachment?,
    isDeleted: Boolean = false
): UpdateTaskAttachmentModel? {

    // Returns null for a missing attachment or one with no mimeType, so the callers' mapNotNull
    // calls silently drop such attachments.
    val mimeType = taskAttachment?.mimeType ?: return null
    return taskAttachment.let {
        UpdateTaskAttachmentModel(
            it.id ?: it.mobileFileName ?: "",
            it.correlationId,
            it.mobileTaskAttachmentId,
            isDeleted,
            it.fileName ?: "",
            it.objectId ?: it.id ?: UUID.randomUUID().toString(),
            it.capturedDateTime,
            Address.from(it.capturedLocation),
            mimeType = mimeType
        )
    }
}

/**
 * Flattens the fields of all forms into one map keyed by objectId. A later field with the same key
 * replaces the earlier one, but the map keeps the first key's position. Only fields with a
 * ref-data value, a non-empty value or an attachment that has no server id are sent; returns null
 * when none qualify.
 */
private fun geFieldsWithValue(task: Task): List<UpdateTaskFormFieldModel>? {
    val forms = task.forms
    val fieldMap = mutableMapOf<String?, FormField>()
    forms?.forEach { form ->
        form.fields?.forEach { formField ->
            fieldMap[formField.objectId] = formField
        }
    }
    val list = mutableListOf<UpdateTaskFormFieldModel>()
    for (mutableEntry in fieldMap) {
        val objectId = mutableEntry.key
        val formField = mutableEntry.value
        val valueId = formField.refDataValue?.valueId
        val attachment = formField.attachment
        var addedField: UpdateTaskFormFieldModel? = null
        // Only fields with a ref data value, a value or an attachment not yet uploaded
        if (valueId != null || !formField.value.isNullOrEmpty() || (attachment != null && attachment.id.isNullOrEmpty())) {
            addedField = updateTaskFormFieldModel(
                formField.templateFieldId ?: "",
                formField.value ?: ""
            ) {
                // when stops at the first match, so a field with both a ref-data value and a
                // pending attachment sends only refDataValueId, without the attachment.
                when {
                    valueId != null -> {
                        it.refDataValueId = formField.refDataValue?.valueId?.toLong()
                    }

                    attachment != null && attachment.id.isNullOrEmpty() -> {
                        it.attachment = convertToUpdateTaskAttachment(
                            attachment, false
                        )
                    }
                }
                it.formObjectId = formField.form?.objectId
                it.fieldObjectId = formField.objectId
                it.sequence = formField.sequence
                it.type = formField.type
            }
        }
        if (addedField != null) {
            list.add(addedField)
        }
    }
    return if (list.isEmpty()) {
        null
    } else {
        list
    }
}

/**
 * Builds the same models as geFieldsWithValue but without the filter, so every field is sent,
 * including blank ones as an empty value. An attachment is still added only while it has no server
 * id.
 */
private fun getAllFields(task: Task): List<UpdateTaskFormFieldModel>? {
    val forms = task.forms
    val fieldMap = mutableMapOf<String?, FormField>()
    forms?.forEach { form ->
        form.fields?.forEach { formField ->
            fieldMap[formField.objectId] = formField
        }
    }
    val list = mutableListOf<UpdateTaskFormFieldModel>()
    for (mutableEntry in fieldMap) {
        val objectId = mutableEntry.key
        val formField = mutableEntry.value
        val valueId = formField.refDataValue?.valueId
        val attachment = formField.attachment
        val addedField =
            updateTaskFormFieldModel(formField.templateFieldId ?: "", formField.value ?: "") {
                when {
                    valueId != null -> {
                        it.refDataValueId = formField.refDataValue?.valueId?.toLong()
                    }

                    attachment != null && attachment.id.isNullOrEmpty() -> {
                        it.attachment = convertToUpdateTaskAttachment(
                            attachment, false
                        )
                    }
                }
                it.formObjectId = formField.form?.objectId
                it.fieldObjectId = formField.objectId
                it.sequence = formField.sequence
                it.type = formField.type
            }
        list.add(addedField)
    }
    return if (list.isEmpty()) {
        null
    } else {
        list
    }

}

/**
 * Lists each form's objectId, sequence and title. Both a null and an empty forms list give null.
 */
private fun getAllForms(task: Task): List<UpdateTaskFormModel>? {
    val forms = task.forms
    val list = mutableListOf<UpdateTaskFormModel>()
    forms.orEmpty().forEach { form ->
        list.add(UpdateTaskFormModel(form.objectId, form.sequence, form.title))
    }

    return list.ifEmpty { null }
}

/**
 * Full upload: new attachments and remarks (those with no server id), every field and every form.
 * A null serviceTypeId is sent as the literal text "NULL".
 */
fun Task.getAllValues(eventId: String, eventTime: Date): UpdateTaskModel {
    Logger.i(
        withTopic(Task::class.simpleName ?: "", "task_sync"),
        "Getting ALL values for task: ${this.taskNumber}"
    )
    val updateTaskModel =
        UpdateTaskModel(eventId, this.serviceTypeId ?: "NULL")
    updateTaskModel.taskStatus = this.taskStatus
    updateTaskModel.timestamp = eventTime
    updateTaskModel.mobileTaskId = this.mobileTaskId
    updateTaskModel.attachments = this.getAttachments()
    updateTaskModel.remarks = getRemarks(this)
    updateTaskModel.fields = getAllFields(this)
    Logger.i(
        withTopic(Task::class.simpleName ?: "", "task_sync"),
        "Found total of ${updateTaskModel.fields.orEmpty().size} fields."
    )
    updateTaskModel.forms = getAllForms(this)
    Logger.i(
        withTopic(Task::class.simpleName ?: "", "task_sync"),
        "Found total of ${updateTaskModel.forms.orEmpty().size} forms."
    )
    updateTaskModel.taskNumber = this.taskNumber
    updateTaskModel.capturedMobileLocation = Address.from(this.capturedMobileLocation)
    return updateTaskModel
}

/**
 * Attachments only in the snapshot are sent as deleted, and attachments only in the task are sent
 * as new. Attachments present in both are left out, even if their other properties differ.
 * Example: old {A, B} and new {B, C} give A deleted and C added. A null snapshot makes every
 * current attachment new.
 */
private fun getAttachmentDiffs(task: Task, snapshot: Task?): List<UpdateTaskAttachmentModel>? {
    val newAttachments = task.attachments ?: mutableListOf()
    val oldAttachments = snapshot?.attachments ?: mutableListOf()
    val list = mutableListOf<UpdateTaskAttachmentModel>()
    list.addAll(oldAttachments.filter { oldAttachment ->
        newAttachments.all { oldAttachment.mobileTaskAttachmentId != it.mobileTaskAttachmentId }
    }.mapNotNull { oldAttachment -> convertToUpdateTaskAttachment(oldAttachment, true) })
    list.addAll(newAttachments.filter { newAttachment ->
        oldAttachments.all { newAttachment.mobileTaskAttachmentId != it.mobileTaskAttachmentId }
    }.mapNotNull { newAttachment -> convertToUpdateTaskAttachment(newAttachment) })
    return list.ifEmpty { null }
}

/**
 * Sends only attachments with no server id, meaning not yet uploaded. Gives null when there are
 * none or all lack a mimeType.
 */
fun Task.getAttachments(): List<UpdateTaskAttachmentModel>? {
    return this.attachments.orEmpty()
        .filter { attachment -> attachment.id == null }
        .mapNotNull { newAttachment ->
            convertToUpdateTaskAttachment(newAttachment, false)
        }.ifEmpty { null }
}

/**
 * Like getAllValues, but it sends only fields that carry data and sends no forms list.
 */
fun Task.getCurrentValues(eventId: String, eventTime: Date): UpdateTaskModel {
    Logger.i(
        withTopic(Task::class.simpleName ?: "", "task_sync"),
        "Getting current values for task: ${this.taskNumber}"
    )
    val updateTaskModel =
        UpdateTaskModel(eventId, this.serviceTypeId ?: "NULL")
    updateTaskModel.taskStatus = this.taskStatus
    updateTaskModel.timestamp = eventTime
    updateTaskModel.mobileTaskId = this.mobileTaskId
    updateTaskModel.attachments = this.getAttachments()
    updateTaskModel.remarks = getRemarks(this)
    updateTaskModel.fields = geFieldsWithValue(this)
    Logger.i(
        withTopic(Task::class.simpleName ?: "", "task_sync"),
        "Found ${updateTaskModel.fields.orEmpty().size} fields with values"
    )
    updateTaskModel.taskNumber = this.taskNumber
    updateTaskModel.capturedMobileLocation = Address.from(this.capturedMobileLocation)
    return updateTaskModel
}

/**
 * Produces the attachment's content as Base64 for upload. A non-image file is sent as its raw
 * bytes without line wrapping. Otherwise an in-memory photo is used, and failing that the file is
 * decoded as a bitmap and re-encoded as JPEG at quality 100. These two paths use Base64.DEFAULT,
 * which inserts line breaks. Returns an empty string when there is no source or the bitmap cannot
 * be decoded.
 */
internal fun TaskAttachment.getData(): String {
    if (!this.isImage && this.mobileFileName != null && !Uri.parse(this.mobileFileName).isFileEmpty()) {
        return convertFileToByteArray(File(Uri.parse(this.mobileFileName).path))
    }
    if (this.photo != null) {
        return Base64.encodeToString(this.photo?.imageBytes, Base64.DEFAULT)
    } else if (this.mobileFileName != null && !Uri.parse(this.mobileFileName).isFileEmpty()) {
        val bm = BitmapFactory.decodeFile(Uri.parse(this.mobileFileName).path) ?: return ""
        val baos = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val b = baos.toByteArray()
        return Base64.encodeToString(b, Base64.DEFAULT)
    }
    return ""
}


/**
 * Creates the model from the template field id and value, lets the block set the optional
 * properties, and returns it.
 */
private fun updateTaskFormFieldModel(
    fieldId: String,
    value: String,
    block: (UpdateTaskFormFieldModel) -> Unit
): UpdateTaskFormFieldModel {
    val model = UpdateTaskFormFieldModel(fieldId, value)
    block(model)
    return model
}

/**
 * Builds the change set since the snapshot. The snapshot is first turned back into a Task so that
 * both sides can be compared with the same field types. With no snapshot, every attachment,
 * remark, form and non-dummy field is reported as new, and nothing as deleted.
 */
fun Task.getDiffFrom(
    snapshot: TaskSnapshot?,
    eventId: String,
    eventTime: Date
): UpdateTaskModel {
    Logger.i(
        Task::class.simpleName ?: "",
        "Getting diff for task: ${this.taskNumber}"
    )
    val snapshotTask = snapshot?.let { Task.createFrom(it) }
    val updateTaskModel =
        UpdateTaskModel(eventId, this.serviceTypeId ?: "NULL")
    updateTaskModel.taskStatus = this.taskStatus
    updateTaskModel.timestamp = eventTime
    updateTaskModel.mobileTaskId = this.mobileTaskId
    updateTaskModel.attachments = getAttachmentDiffs(this, snapshotTask)
    Logger.d(
        withTopic(Task::class.simpleName ?: "", "task_sync"),
        "attachments changed: ${updateTaskModel.attachments.orEmpty().size} in ${updateTaskModel.toLogString()}"
    )
    updateTaskModel.remarks = getRemarksDiff(this, snapshotTask)
    Logger.d(
        withTopic(Task::class.simpleName ?: "", "task_sync"),
        "remarks changed: ${updateTaskModel.remarks.orEmpty().size} in ${updateTaskModel.toLogString()}"
    )
    updateTaskModel.fields = getFieldsDiff(this, snapshotTask)
    Logger.i(
        withTopic(Task::class.simpleName ?: "", "task_sync"),
        "total fields changed: ${updateTaskModel.fields.orEmpty().size} in ${updateTaskModel.toLogString()}"
    )
    Logger.d(
        withTopic(Task::class.simpleName ?: "", "task_sync"),
        "fields changed with attachments: ${updateTaskModel.fields?.filter { null != it.attachment }.orEmpty().size} in ${updateTaskModel.toLogString()}"
    )
    updateTaskModel.forms = getFormsDiff(this, snapshotTask)
    Logger.d(
        withTopic(Task::class.simpleName ?: "", "task_sync"),
        "total forms changed: ${updateTaskModel.forms.orEmpty().size} in ${updateTaskModel.toLogString()}"
    )
    updateTaskModel.taskNumber = this.taskNumber
    updateTaskModel.capturedMobileLocation = Address.from(this.capturedMobileLocation)
    return updateTaskModel
}

/**
 * Runs three passes. A field found under the same objectId on both sides is sent only if its
 * value, ref-data id, attachment id or sequence changed. Old fields not equal to any new field are
 * sent as deleted, and new fields not equal to any old field are sent as added. In these last two
 * passes, membership is decided by FormField equality, not by objectId. Dummy fields are never
 * sent in the last two passes.
 */
private fun getFieldsDiff(
    task: Task,
    snapshot: Task?
): List<UpdateTaskFormFieldModel>? {
    val newForms = task.forms
    val oldForms = snapshot?.forms
    val newFieldMap = mutableMapOf<String?, FormField>()
    newForms?.forEach { form ->
        form.fields?.forEach { formField ->
            newFieldMap[formField.objectId] = formField
        }
    }
    val oldFieldMap = mutableMapOf<String?, FormField>()
    oldForms?.forEach { form ->
        form.fields?.forEach { formField ->
            oldFieldMap[formField.objectId] = formField
        }
    }

    val list = mutableListOf<UpdateTaskFormFieldModel>()
    for (mutableEntry in newFieldMap) {
        val objectId = mutableEntry.key
        val formField = mutableEntry.value
        val snapshotField = oldFieldMap[objectId]
        if (snapshotField != null) {
            val addSnapshotDefinition =
                snapshotField.refDataValue?.valueId != formField.refDataValue?.valueId
            val attachmentChanged =
                snapshotField.attachment?.mobileTaskAttachmentId != formField.attachment?.mobileTaskAttachmentId
            val sequenceChanged = snapshotField.sequence != formField.sequence
            // isSameValueWith treats null and "" as equal, so clearing a value that was never set
            // does not count as a change.
            if (snapshotField.isSameValueWith(formField) && !addSnapshotDefinition && !attachmentChanged && !sequenceChanged) {
                continue
            }
            // Uses the new attachment if there is one, otherwise the old one. That way a removed
            // attachment can still be reported.
            val diffValue =
                formField.attachment ?: snapshotField.attachment
            list.add(updateTaskFormFieldModel(
                formField.templateFieldId ?: "",
                formField.value ?: ""
            ) {
                when {
                    addSnapshotDefinition -> {
                        it.refDataValueId = formField.refDataValue?.valueId?.toLong()
                    }
                }
                if (attachmentChanged) {
                    // isDeleted is true when the current field no longer has an attachment.
                    // Example: old attachment X and new attachment null send X marked deleted; old
                    // X and new Y send Y as not deleted.
                    it.attachment = convertToUpdateTaskAttachment(
                        diffValue, formField.attachment == null
                    )
                }

                it.formObjectId = formField.form?.objectId
                it.fieldObjectId = formField.objectId
                // The sequence is set only when it changed; otherwise the model keeps whatever
                // default its constructor gives.
                if (sequenceChanged) {
                    it.sequence = formField.sequence
                }
                it.type = formField.type
            })
        }
    }
    // Deletions are only computed against a real snapshot; without one, oldFieldMap is empty
    // anyway.
    if (snapshot != null) {
        oldFieldMap.values.filter {
            !newFieldMap.values.contains(it)
        }.forEach { oldField ->
            val attachment = oldField.attachment
            val addedField =
                UpdateTaskFormFieldModel(
                    oldField.templateFieldId ?: "",
                    oldField.value ?: "",
                    convertToUpdateTaskAttachment(attachment, oldField.attachment == null),
                    oldField.refDataValue?.valueId?.toLong(),
                    oldField.type,
                    oldField.formObjectId,
                    oldField.objectId,
                    true,
                    oldField.sequence
                )
            if (!oldField.isDummy) {
                list.add(addedField)
            }
        }
    }
    newFieldMap.values.filter { !oldFieldMap.values.contains(it) }.forEach { newField ->
        val attachment = newField.attachment
        val addedField =
            UpdateTaskFormFieldModel(
                newField.templateFieldId ?: "",
                newField.value ?: "",
                convertToUpdateTaskAttachment(attachment, newField.attachment == null),
                newField.refDataValue?.valueId?.toLong(),
                newField.type,
                newField.formObjectId,
                newField.objectId,
                false,
                newField.sequence
            )
        if (!newField.isDummy) {
            list.add(addedField)
        }
    }
    return list.ifEmpty { null }
}

/**
 * Returns true when both values are null or empty, or when they are equal. Example: null and ""
 * match, "a" and "a" match, "a" and "" do not.
 */
private fun FormField.isSameValueWith(formField: FormField): Boolean {
    return (this.value.isNullOrEmpty() && formField.value.isNullOrEmpty()) || this.value == formField.value
}

/**
 * Reports only forms in the task that are not equal to any snapshot form. Forms that disappeared
 * are not sent, and a null snapshot makes every form new.
 */
private fun getFormsDiff(
    task: Task,
    snapshot: Task?
): List<UpdateTaskFormModel>? {
    val newForms = task.forms.orEmpty()
    val oldForms = snapshot?.forms.orEmpty()
    val list = mutableListOf<UpdateTaskFormModel>()
    list.addAll(newForms.filter { !oldForms.contains(it) }.map { form ->
        UpdateTaskFormModel(form.objectId, form.sequence, form.title)
    })
    return list.ifEmpty { null }
}

/**
 * Sends only remarks with no server id, which are the ones not yet on the server.
 */
private fun getRemarks(task: Task): List<UpdateTaskRemarkModel>? {
    val newRemarks = task.remarks.orEmpty()
    val list = mutableListOf<UpdateTaskRemarkModel>()

    list.addAll(newRemarks
        .filter { it.id == null }
        .map { remarkToUpdateTaskRemarkModel(it, false) })
    return list.ifEmpty { null }
}

/**
 * Remarks only in the snapshot are sent as deleted, and remarks only in the task are sent as new,
 * matched by mobileRemarkId. Remarks present in both are never sent, so an edited message is not
 * reported.
 */
private fun getRemarksDiff(
    task: Task,
    snapshot: Task?
): List<UpdateTaskRemarkModel>? {
    val newRemarks = task.remarks.orEmpty()
    val oldRemarks = snapshot?.remarks.orEmpty()

    val list = mutableListOf<UpdateTaskRemarkModel>()
    list.addAll(oldRemarks.filter { oldRemark ->
        newRemarks.all { oldRemark.mobileRemarkId != it.mobileRemarkId }
    }.map { remarkToUpdateTaskRemarkModel(it, true) })
    list.addAll(newRemarks.filter { newRemark ->
        oldRemarks.all { newRemark.mobileRemarkId != it.mobileRemarkId }
    }.map { remarkToUpdateTaskRemarkModel(it, false) })
    return list.ifEmpty { null }
}

/**
 * Exposes the private remark converter so that code outside this file builds remark models the
 * same way.
 */
fun getRemarkToUpdateTaskRemarkModel(): (Remark, isDeleted: Boolean) -> UpdateTaskRemarkModel =
    remarkToUpdateTaskRemarkModel
