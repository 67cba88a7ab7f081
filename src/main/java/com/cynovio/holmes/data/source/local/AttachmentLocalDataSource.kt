/*
 * Stores, looks up and deletes task attachment records through the attachment DAO, and for
 * deletions also removes the attachment's private file before the row is dropped. Every public
 * method reports through the supplied LoadDataCallback rather than a return value. Both
 * callback-taking delete methods share the private deleteAttachment, which counts an attachment as
 * deleted only when its file is gone and exactly one row was removed. The single-attachment save
 * also writes the captured location through the address DAO.
 */
package com.cynovio.holmes.data.source.local

import android.content.Context

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.dao.TaskAttachmentDao
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.util.FileUtil

import java.io.File
import java.sql.SQLException

class AttachmentLocalDataSource(
    private val context: Context,
    private val attachmentDao: TaskAttachmentDao,
    private val addressDao: AddressDao
) : AttachmentDataSource {

    override fun findByWebAttachmentId(webAttachmentId: Int, callback: LoadDataCallback<TaskAttachment>) {
        try {
            callback.onSuccess(attachmentDao.findByWebAttachmentId(webAttachmentId))
        } catch (e : SQLException){
            callback.onFailure(e)
        }
    }

    override fun saveAttachment(attachments: List<TaskAttachment>, callback: LoadDataCallback<List<TaskAttachment>>) {
        // The loop and the callback both run inside the DAO's batch task. A failing item does not
        // stop the rest, and only the last exception is kept and reported.
        attachmentDao.callBatchTask {
            var error: Exception? = null
            attachments.forEach { task ->
                try {
                    // An id of 0 means the attachment is new and is created; otherwise save
                    // updates the existing row.
                    if (task.mobileTaskAttachmentId == 0) {
                        attachmentDao.create(task)
                    } else {
                        attachmentDao.save(task)
                    }
                }catch (e : Exception) {
                    error = e
                }
            }
            if (error == null) {
                callback.onSuccess(attachments)
            } else {
                callback.onFailure(error!!)
            }
        }
    }

    override fun findByAttachmentId(mobileTaskAttachmentId: Int, callback: LoadDataCallback<TaskAttachment>) {
        try {
            callback.onSuccess(attachmentDao.find(mobileTaskAttachmentId))
        } catch (e : SQLException){
            callback.onFailure(e)
        }
    }

    override fun findAttachmentByTaskId(taskId: Int, callback: LoadDataCallback<List<TaskAttachment>>) {
        try {
            callback.onSuccess(attachmentDao.getTaskAttachments(taskId))
        } catch (e : Exception) {
            callback.onFailure(e)
        }
    }

    override fun saveAttachment(attachment: TaskAttachment, callback: LoadDataCallback<TaskAttachment>) {
        try {

            // The captured location, when present, is saved first. If that throws SQLException,
            // the attachment is not written and onFailure is called.
            attachment.capturedLocation?.let { addressDao.save(it) }

            if (attachment.mobileTaskAttachmentId == 0) {
                attachmentDao.create(attachment)
            } else {
                attachmentDao.save(attachment)
            }

            callback.onSuccess(attachment)
        } catch (e : SQLException) {
            callback.onFailure(e)
        }
    }

    override fun deleteAttachment(attachment: TaskAttachment, callback: LoadDataCallback<Void>) {
        try {
            // Deletion was successful.
            if (deleteAttachment(attachment)) {
                callback.onSuccess(null)
            } else {
                // A false result covers both a file that still exists and a row delete that
                // removed other than one row.
                callback.onFailure(Exception("Failed to delete file or attachment"))
            }
        } catch (e : SQLException) {
            callback.onFailure(e)
        }
    }

    /**
     * Always inserts, unlike saveAttachment, which picks create or save by id.
     */
    override fun createAttachment(attachment: TaskAttachment, callback: LoadDataCallback<TaskAttachment>) {
        try {
            attachmentDao.create(attachment)
            callback.onSuccess(attachment)
        } catch (e : SQLException) {
            callback.onFailure(e)
        }
    }

    /**
     * Every attachment is attempted; thrown exceptions and a false return from the single delete
     * both mark failure.
     */
    override fun deleteAttachment(attachments: List<TaskAttachment>, callback: LoadDataCallback<Void>) {
        var success = true
        val filesNotDeleted: MutableList<String> = arrayListOf()
        val errors: MutableList<Exception> = arrayListOf()

        attachments.forEach { attachment ->
            try {
                if (!deleteAttachment(attachment)) {
                    // Only attachments with a file name appear in the failure message, but a
                    // failure with a null name still marks the batch failed.
                    attachment.mobileFileName?.let { filesNotDeleted.add(it) }
                    success = false
                }
            } catch (e: Exception) {
                attachment.mobileFileName?.let { filesNotDeleted.add(it) }
                errors.add(e)
                success = false
            }
        }

        if(success) {
            callback.onSuccess(null)
        } else {
            // Example: with three attachments where only the second returns false, the message
            // lists that one file name and an empty error list.
            callback.onFailure(Exception("Failed to delete attachment(s) : $filesNotDeleted . Cause: $errors"))
        }
    }

    @Throws(SQLException::class)
    private fun deleteAttachment(attachment: TaskAttachment): Boolean {
        var attachmentDeleted = false
        val fileUri = attachment.mobileFileName

        // With a file name, the row is deleted only after the file is confirmed absent; without
        // one, the row delete alone decides the result.
        if (null != fileUri) {
            // A failed file delete is only logged. Success depends on whether the file still
            // exists afterwards, so a file that is already missing still lets the row be removed.
            if (!FileUtil.deletePrivateFile(fileUri, context)) {
                Logger.w(TAG, "Delete of private file failed, file location: $fileUri")
            }

            // First, ensure the file no longer exists. If it exists - the file still is to be deleted.
            if (!File(fileUri).exists()) {
                // Secondly, the attachment should be deleted from database for the deletion to be successful.
                if (1 == attachmentDao.delete(attachment)) {
                    attachmentDeleted = true
                }
            }

            if (!attachmentDeleted) {
                Logger.w(TAG, "No attachment was deleted: $fileUri")
            }
        } else if (1 == attachmentDao.delete(attachment)) {
            attachmentDeleted = true
        }

        return attachmentDeleted
    }

    companion object {
        internal val TAG: String = AttachmentLocalDataSource::class.java.simpleName
    }
}
