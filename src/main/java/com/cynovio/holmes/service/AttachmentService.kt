package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.TaskAttachment
import java.sql.SQLException

/**
 * Deletes a task attachment through the task attachment DAO. Nothing happens when no DAO factory
 * exists, and a SQLException is logged and not rethrown.
 */
class AttachmentService : HolmesService() {

    companion object {
        private val TAG = AttachmentService::class.java.simpleName
    }

    fun delete(attachment: TaskAttachment) {
        try {
            daoFactory?.getTaskAttachmentDao()?.run {
                this.delete(attachment)
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error saving task.", e)
        }
    }
}
