/*
 * Stores task snapshot entities keyed by Int and reads them per task mobile id, either as a
 * nullable latest entry or as a full list.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.data.source.local.entity.TaskSnapshotEntity

interface TaskSnapshotDao: DaoTemplate<TaskSnapshotEntity, Int> {
    fun findLatestByTaskMobileId(id: Int): TaskSnapshotEntity?

    fun findByTaskMobileId(id: Int): List<TaskSnapshotEntity>

    fun delete(id: Int?)

    fun deleteAll(taskSnapshotList: List<TaskSnapshotEntity>): List<TaskSnapshotEntity>
}
