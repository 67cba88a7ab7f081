/*
 * Persists remarks together with their optional attachment and that attachment's captured
 * location. Each of the three is written through its own DAO.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.dao.RemarkDao
import com.cynovio.holmes.dao.TaskAttachmentDao
import com.cynovio.holmes.data.source.RemarkDataSource
import com.cynovio.holmes.model.repo.Remark

class RemarkLocalDataSource(
        private val remarkDao: RemarkDao,
        private val attachmentDao: TaskAttachmentDao,
        private val addressDao: AddressDao) : RemarkDataSource {

    /**
     * Creates the captured location first, then the attachment, then the remark, so the records
     * the remark holds are written before it. An exception at any step skips the rest and goes to
     * onFailure, and rows already created stay.
     */
    override fun createRemarks(remark: Remark, callback: LoadDataCallback<Remark>) {
        try {
            remark.attachment?.let { taskAttachment ->
                taskAttachment.capturedLocation?.let { addressDao.create(it) }
                attachmentDao.create(taskAttachment)
            }

            remarkDao.create(remark)
            callback.onSuccess(remark)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findAllRemarks(mobileTaskId: Int, callback: LoadDataCallback<List<Remark>>) {
        try {
            callback.onSuccess(remarkDao.findByMobileTaskId(mobileTaskId))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * Not wrapped in a batch: each remark is saved on its own and a failure does not stop the
     * loop. Only the last exception is kept. Example: with remarks A, B and C where B's attachment
     * save fails, A and C are still saved, B's remark row is skipped, and onFailure receives B's
     * error.
     */
    override fun saveRemarks(remarks: List<Remark>, callback: LoadDataCallback<List<Remark>>) {
        var e: Exception? = null
        for (remark in remarks) {
            try {
                remark.attachment?.let { taskAttachment ->
                    taskAttachment.capturedLocation?.let { addressDao.save(it) }
                    attachmentDao.save(taskAttachment)
                }

                remarkDao.save(remark)
            } catch (ex: Exception) {
                e = ex
            }
        }

        // onSuccess hands back the same list it was given, and only when no remark failed.
        e?.let { callback.onFailure(it) } ?: callback.onSuccess(remarks)
    }
}
