/*
 * Declares data access for TaskAttachment rows keyed by Int: listing, lookup by web attachment id,
 * deletion and batching.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TaskAttachment

import java.sql.SQLException

interface TaskAttachmentDao : DaoTemplate<TaskAttachment, Int> {

    fun callBatchTask(block: () -> Unit)

    @Throws(SQLException::class)
    fun getTaskAttachments(id: Int): List<TaskAttachment>

    /**
     * Returns null when no attachment has this id.
     */
    @Throws(SQLException::class)
    fun findByWebAttachmentId(id: Int): TaskAttachment?

    @Throws(SQLException::class)
    fun delete(id: Int): Int
}
