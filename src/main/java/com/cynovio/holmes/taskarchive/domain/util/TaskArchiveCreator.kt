/*
 * Builds TaskArchive records by pairing each task's stored snapshot with its list-item view model
 * and stamping the current time. Both public entry points run in GlobalScope.async, so results and
 * failures surface only when the returned Deferred is awaited. They fetch snapshots through the
 * data source, convert tasks through the transformer, then pass each model and snapshot pair to
 * the private builder. Any Exception raised along the way reaches the caller as
 * ArchiveCreationException.
 */
package com.cynovio.holmes.taskarchive.domain.util

import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.data.source.TaskSnapshotDataSource
import com.cynovio.holmes.data.source.local.entity.TaskSnapshotEntity
import com.cynovio.holmes.data.source.local.entity.from
import com.cynovio.holmes.domain.usecase.task.TaskToTaskListItemViewModelTransformer
import com.cynovio.holmes.model.TaskInfo
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.taskarchive.domain.model.TaskArchive
import com.cynovio.holmes.tasksnapshot.domain.model.TaskSnapshot
import com.cynovio.holmes.util.InjectionCore
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.util.Date

class TaskArchiveCreator(
    private val taskSnapshotRepo: TaskSnapshotDataSource = InjectionCore.provideTaskSnapshotDataSource(),
    private val taskListItemTransformer: TaskToTaskListItemViewModelTransformer = TaskToTaskListItemViewModelTransformer(),
    private val gsonUtil: GsonUtil = GsonUtil
) {
    fun createArchiveAsync(updateTask: TaskInfo) = GlobalScope.async {
        try {
            val snapshot = taskSnapshotRepo.findTaskSnapshotAsync(updateTask.mobileTaskId).await()
            // A task with no stored snapshot cannot be archived, so this stops before the
            // conversion step.
            if (snapshot == null) throw ArchiveCreationException("Archiving failed: No snapshot found", updateTask.taskNumber)

            val taskListItem = taskListItemTransformer.convertTaskToTaskListItem(updateTask)
                ?: throw ArchiveCreationException(
                    "Archiving failed: Could not get taskListItem from task",
                    updateTask.taskNumber
                )

            createArchiveAsync(taskListItem, snapshot)
        } catch (e: ArchiveCreationException) {
            // Rethrown unchanged so the generic catch below does not wrap it a second time.
            throw e
        } catch (e: Exception) {
            throw ArchiveCreationException("Archiving failed", updateTask.taskNumber, e)
        }
    }

    @Throws(ArchiveCreationException::class)
    private fun createArchiveAsync(model: TaskListItemViewModel, snapshot: TaskSnapshot?): TaskArchive {
        if (snapshot == null) throw ArchiveCreationException(
            "Archiving failed: snapshot cannot be null",
            model.taskNumber
        )
        // Date() is taken here, so the archive time is when the builder runs. The snapshot is
        // converted to its entity form for storage.
        return TaskArchive(
            model.mobileTaskId, model.taskNumber, model.serviceGroup, model.displayText,
            Date(), model.hasAttachment, model.priority, model.dispatchDate, model.hasDispatchAddress,
            model.taskNumberPrefix, model.serviceGroupBackgroundColor, TaskSnapshotEntity.from(snapshot),
            model.taskStatus, model.isValid
        )
    }

    fun createArchiveAsync(updateTasks: List<TaskInfo>) = GlobalScope.async {
        try {
            val snapshots = updateTasks.asSequence().map {
                // runBlocking waits for each lookup in turn, so snapshots are fetched one after
                // another. A missing snapshot makes the !! below throw a NullPointerException,
                // which is wrapped further down. If two snapshots share an id, the later one wins.
                runBlocking { taskSnapshotRepo.findTaskSnapshotAsync(it.mobileTaskId).await() }
            }.associateBy { it!!.mobileTaskId }

            val taskListItems = taskListItemTransformer.convertTasksToTaskListItems(updateTasks)

            // An item whose id has no snapshot gets null from the map, and the builder throws for
            // it.
            taskListItems.map { createArchiveAsync(it, snapshots[it.mobileTaskId]) }
        } catch (e: ArchiveCreationException) {
            throw e
        } catch (e: Exception) {
            throw ArchiveCreationException("Archiving failed", updateTasks.toString(), e)
        }
    }
}
