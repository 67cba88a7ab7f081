/*
 * Serves archive operations from local DAOs, running each as a GlobalScope coroutine on the IO
 * dispatcher and returning its Deferred. Domain archives become entities before writing and are
 * mapped back after reading. Deletion removes archive rows, then their snapshots; a null DAO skips
 * its step.
 */
package com.cynovio.holmes.taskarchive.data.source

import com.cynovio.holmes.dao.TaskSnapshotDao
import com.cynovio.holmes.data.source.local.entity.TaskSnapshotEntity
import com.cynovio.holmes.taskarchive.data.model.TaskArchiveEntity
import com.cynovio.holmes.taskarchive.data.model.from
import com.cynovio.holmes.taskarchive.data.model.toTaskArchive
import com.cynovio.holmes.taskarchive.domain.model.TaskArchive
import com.cynovio.holmes.util.InjectionCore
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class TaskArchiveLocalDataSource(
    private val taskArchiveDao: TaskArchiveDao? = InjectionCore.getDaoFactory()?.getTaskArchiveDao(),
    private val snapshotDao: TaskSnapshotDao? = InjectionCore.getDaoFactory()?.getTaskSnapshotDao()
) : TaskArchiveDataSource {

    override fun createTaskArchiveAsync(taskArchive: TaskArchive): Deferred<TaskArchive> {

        return GlobalScope.async(Dispatchers.IO) {
            val archiveToCreate = TaskArchiveEntity.from(taskArchive)
            taskArchiveDao?.create(archiveToCreate)
            // The result is rebuilt from the entity handed to create, not returned from the
            // caller's argument.
            archiveToCreate.toTaskArchive()
        }
    }

    override fun deleteAllAsync(archivedTasks: List<TaskArchive>): Deferred<List<TaskArchive>> {

        return GlobalScope.async(Dispatchers.IO) {

            val archivesToDelete = archivedTasks.map { TaskArchiveEntity.from(it) }
            taskArchiveDao?.deleteAll(archivesToDelete)

            val snapshotList = arrayListOf<TaskSnapshotEntity>()

            // Archives without a snapshot add nothing, so such inputs lead to an empty snapshot
            // delete.
            archivesToDelete.forEach { record ->
                record.snapshot?.let { snapshotList += it }
            }

            snapshotDao?.deleteAll(snapshotList)

            // Resolves to the input list, even if a DAO is null.
            archivedTasks
        }
    }

    override fun findAllAsync(): Deferred<List<TaskArchive>> {
        return GlobalScope.async(Dispatchers.IO) {
            // A null DAO or a null result yields an empty list.
            taskArchiveDao?.findAll()?.map { it.toTaskArchive() } ?: emptyList()
        }
    }
}
