/*
 * Declares storage of task snapshots keyed by task mobile id. It offers callback lookups, one
 * Deferred lookup, and deletes of one, many or the latest snapshot. Two default suspend functions
 * wrap the callback saves so that coroutine code can await them.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.tasksnapshot.domain.model.TaskSnapshot

import kotlinx.coroutines.Deferred

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

interface TaskSnapshotDataSource {

    fun save(task: Task,
             callback: LoadDataCallback<Void>)

    fun save(tasks: List<Task>,
             callback: LoadDataCallback<Void>)

    fun findTaskSnapshotBy(taskMobileId: Int,
                           callback: LoadDataCallback<TaskSnapshot>)

    fun findTaskSnapshotAsync(taskMobileId: Int): Deferred<TaskSnapshot?>

    fun findLastTaskStatus(taskMobileId: Int,
                           callback: LoadDataCallback<String>)

    fun deleteByTaskMobileId(taskMobileIds: List<Int>,
                             callback: LoadDataCallback<Void>)

    fun deleteByTaskMobileId(taskMobileId: Int,
                             callback: LoadDataCallback<Void>)

    fun deleteLatestByTaskMobileId(taskMobileId: Int,
                                   callback: LoadDataCallback<Void>)

    /**
     * Suspends until the save calls back. On success it resumes with Unit; on failure it throws
     * the exception in the caller's coroutine. An implementation that never calls back leaves the
     * coroutine suspended, and calling back twice makes the continuation throw.
     */
    suspend fun saveSuspending(task: Task) = suspendCoroutine<Unit> { continuation ->
        save(task, object : LoadDataCallback<Void> {
            override fun onFailure(e: java.lang.Exception) = continuation.resumeWithException(e)

            override fun onSuccess(v: Void?) = continuation.resume(Unit)
        })
    }

    /**
     * Applies the same bridge to the list overload, so a batch save is awaited as a single call.
     */
    suspend fun saveSuspending(tasks: List<Task>) = suspendCoroutine<Unit> { continuation ->
        save(tasks, object : LoadDataCallback<Void> {
            override fun onFailure(e: java.lang.Exception) = continuation.resumeWithException(e)

            override fun onSuccess(v: Void?) = continuation.resume(Unit)
        })
    }
}
