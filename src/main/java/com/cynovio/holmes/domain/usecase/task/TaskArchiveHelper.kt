/*
 * Prepares a task for archiving by changing it in place. It clears the ids of its attachments,
 * forms, form fields and remarks, and sets each attachment's isArchive flag from the history
 * settings. It then marks the task Done and passes it to taskDataSource.archiveTask. The outcome
 * is only logged, so the caller of archive gets no result.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.InjectionCore

class TaskArchiveHelper(
    private val settingsDataSource: SettingsDataSource = InjectionCore.provideSettingsDataSource(),
    private val taskDataSource: TaskDataSource = InjectionCore.provideTaskDataSource(LocationAwareApplication.context)!!
) {
    fun archive(task: Task) {

        task.attachments?.let { attachments ->
            Logger.d(TAG, "Settings isArchive flag for attachments")
            val archivedAttachments = mutableListOf<TaskAttachment>()
            // Copying the list does not copy its elements. The same attachment objects are
            // changed, then placed into a new list.
            attachments.toMutableList().forEach { attachment ->
                attachment.id = null
                // The flag is the inverse of the setting. If keepAttachmentsInHistory is true,
                // isArchive becomes false.
                attachment.isArchive = !settingsDataSource.keepAttachmentsInHistory
                archivedAttachments.add(attachment)
            }
            task.attachments = archivedAttachments
        }

        task.forms?.let { forms ->
            Logger.d(TAG, "Settings isArchive flag for signature and photo field")
            val formScreens = mutableListOf<Form>()
            val formScreenList = forms.toMutableList()
            formScreenList.forEach { screen ->
                screen.id = null
                screen.fields?.let { fieldList ->
                    val archivedFormFields = mutableListOf<FormField>()
                    fieldList.forEach { field ->
                        field.id = null
                        val attachment = field.attachment
                        // A field of type ESIGNATURE with an attachment follows
                        // keepSignatureInHistory. Any other field with an attachment follows
                        // keepAttachmentsInHistory. A field without an attachment keeps its flag
                        // as it was.
                        when {
                            FieldType.ESIGNATURE.intValue == field.type && attachment != null ->
                                attachment.isArchive =
                                    !settingsDataSource.keepSignatureInHistory

                            attachment != null -> attachment.isArchive =
                                !settingsDataSource.keepAttachmentsInHistory
                        }
                        archivedFormFields.add(field)
                    }
                    screen.fields = archivedFormFields
                }
                formScreens.add(screen)
            }
            task.forms = formScreens
        }

        task.remarks?.let { remarks ->
            Logger.d(TAG, "Settings isArchive flag for remarks")
            val archivedRemarks = mutableListOf<Remark>()
            remarks.forEach { remark ->
                remark.id = null
                val remarkAttachment = remark.attachment
                // A remark with no attachment only has its id cleared.
                if (remarkAttachment != null) {
                    remarkAttachment.isArchive =
                        !settingsDataSource.keepFormRemarkPhotosInHistory
                }
                archivedRemarks.add(remark)
            }
            task.remarks = archivedRemarks
        }

        // The status is set before the archive call. If archiving fails, the in-memory task is
        // still Done.
        task.syncStatus = Task.SyncStatus.Done
        // This call and its callback only log the outcome. A failure is not rethrown or reported
        // back to the caller of archive.
        taskDataSource.archiveTask(task, object : LoadDataCallback<Void> {
            override fun onSuccess(value: Void?) =
                Logger.d(TAG, "Task archiving of ${task.toLogString()} successful")

            override fun onFailure(e: Exception) =
                Logger.e(TAG, "Task archiving of ${task.toLogString()} failed", e)
        })
    }

    companion object {
        private val TAG = TaskArchiveHelper::class.java.simpleName
    }
}
