/*
 * Local store of task snapshots over TaskSnapshotDao, reporting through LoadDataCallback or a
 * Deferred. Every write stamps the current time and the task's status. Every lookup goes through
 * findLatestByTaskMobileId, so reads and deleteLatest act only on the newest snapshot.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.TaskSnapshotDao
import com.cynovio.holmes.data.source.TaskSnapshotDataSource
import com.cynovio.holmes.data.source.local.entity.toTaskSnapshot
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.tasksnapshot.domain.model.TaskSnapshot
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.util.Date

/**
 * Keeps each saved state of a task as a JSON snapshot with its status; the latest snapshot of a
 * task is the one with the newest dateCreated.
 */
class TaskSnapshotLocalDataSource(private val taskSnapshotDao: TaskSnapshotDao) : TaskSnapshotDataSource {

    /**
     * taskStatus is set from the task after conversion. dateCreated is taken at save time, and it
     * decides which snapshot the latest lookup returns.
     */
    private fun snapshotOf(task: Task) = task.toTaskSnapshot().apply {
        dateCreated = Date()
        taskStatus = task.taskStatus
    }

    /**
     * Success always reports null because the callback is typed Void. Any exception from the block
     * is reported through onFailure instead.
     */
    private fun run(callback: LoadDataCallback<Void>, block: () -> Unit) {
        try {
            block()
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun save(task: Task, callback: LoadDataCallback<Void>) =
            run(callback) { taskSnapshotDao.create(snapshotOf(task)) }

    /**
     * Creates one snapshot per task in list order. The first create that fails ends the loop, and
     * its exception goes to onFailure.
     */
    override fun save(tasks: List<Task>, callback: LoadDataCallback<Void>) =
            run(callback) { tasks.forEach { taskSnapshotDao.create(snapshotOf(it)) } }

    override fun findTaskSnapshotBy(taskMobileId: Int, callback: LoadDataCallback<TaskSnapshot>) {
        try {
            // A task with no snapshot reports success with null, not failure.
            callback.onSuccess(taskSnapshotDao.findLatestByTaskMobileId(taskMobileId)?.toTaskSnapshot())
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findTaskSnapshotAsync(taskMobileId: Int): Deferred<TaskSnapshot?> =
            GlobalScope.async(Dispatchers.Default) {
                taskSnapshotDao.findLatestByTaskMobileId(taskMobileId)?.toTaskSnapshot()
            }

    override fun findLastTaskStatus(taskMobileId: Int, callback: LoadDataCallback<String>) {
        try {
            callback.onSuccess(taskSnapshotDao.findLatestByTaskMobileId(taskMobileId)?.taskStatus)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun deleteByTaskMobileId(taskMobileIds: List<Int>, callback: LoadDataCallback<Void>) =
            run(callback) { taskMobileIds.forEach { taskSnapshotDao.delete(it) } }

    override fun deleteByTaskMobileId(taskMobileId: Int, callback: LoadDataCallback<Void>) =
            run(callback) { taskSnapshotDao.delete(taskMobileId) }

    override fun deleteLatestByTaskMobileId(taskMobileId: Int, callback: LoadDataCallback<Void>) =
            run(callback) { taskSnapshotDao.findLatestByTaskMobileId(taskMobileId)?.let { taskSnapshotDao.delete(it) } }
}
