/*
 * Data-access contract for UpdateTaskModelEntity rows keyed by Int, adding batched execution,
 * nullable-id deletion and lookups by mobile id, event ids and task mobile id.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.data.source.local.entity.UpdateTaskModelEntity
import java.sql.SQLException

interface UpdateTaskModelDao : DaoTemplate<UpdateTaskModelEntity, Int> {
    // Runs the given block as a single batch of operations.
    fun batchExecute(block: () -> Unit)

    fun find(): List<Int>

    fun delete(id: Int?): Int

    @Throws(SQLException::class)
    fun getUpdateTaskModelByMobileId(mobileId: Int): List<UpdateTaskModelEntity>

    fun getByEventIdIn(eventIds: List<String>): List<UpdateTaskModelEntity>

    fun findOutgoingTaskIds(): List<Int>

    /**
     * The result is nullable, so callers must handle no matching entity.
     */
    fun findLatestByTaskMobileId(taskMobileId: Int): UpdateTaskModelEntity?
}
