/*
 * Defines the task storage and sync contract: creating, saving, archiving, deleting and querying
 * tasks and their summary views, plus acknowledging, downloading and uploading dispatched work.
 * Most operations are callback-based through LoadDataCallback. A few default suspend methods wrap
 * those callbacks with suspendCoroutine, so coroutine code can await a result or catch a failure
 * as an exception. These wrappers depend on the implementation invoking exactly one callback
 * method exactly once.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.api.model.AssignedTasksPost
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.remote.web.TaskUploadRequest
import com.cynovio.holmes.model.AcknowledgeTask
import com.cynovio.holmes.model.TaskActionUpdateResult
import com.cynovio.holmes.model.TaskInfo
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.taskstub.domain.model.TaskStub

import kotlinx.coroutines.Deferred

import java.util.Date

import org.apache.commons.lang3.NotImplementedException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

interface TaskDataSource {

    fun acknowledgeDispatchTask(dispatch: AssignedTasksPost, callback: LoadDataCallback<List<AcknowledgeTask>>)

    fun createTask(task: Task, callback: LoadDataCallback<Task>)

    fun createTask(task: List<Task>, callback: LoadDataCallback<List<Task>>)

    fun findAll(callback: LoadDataCallback<List<Task>>)

    fun findAllActiveTask(statuses: List<String>, callback: LoadDataCallback<List<TaskInfo>>)

    fun findAllActiveTaskByServiceTypes(serviceTypes: Set<String>, statuses: List<String>, callback: LoadDataCallback<List<TaskInfo>>)

    fun findAllArchivedTask(callback: LoadDataCallback<List<Task>>)

    fun findAllArchivedTask(created: Date, callback: LoadDataCallback<List<Task>>)

    fun findAllArchivedTaskInfo(callback: LoadDataCallback<List<TaskInfo>>)

    fun findAllTaskInfo(callback: LoadDataCallback<List<TaskInfo>>)

    fun findAllTaskStubs(callback: LoadDataCallback<List<TaskStub>>)

    fun findAllTasksForSync(isSynced: Boolean, callback: LoadDataCallback<List<Task>>)

    fun findAllTasksForSyncing(callback: LoadDataCallback<List<TaskInfo>>)

    fun findByTaskId(id: Int, callback: LoadDataCallback<Task>)

    fun findByTaskId(id: List<Int>, callback: LoadDataCallback<List<Task>>)

    /**
     * Suspends until findByTaskId reports back; if the callback is never invoked the coroutine
     * stays suspended, and a second invocation makes resume throw IllegalStateException.
     */
    suspend fun findByTaskIdSuspending(id: List<Int>): List<Task> = suspendCoroutine { cont ->
        findByTaskId(id, object : LoadDataCallback<List<Task>> {

            override fun onSuccess(result: List<Task>?) {
                // A null success result is rejected by !!, which throws NullPointerException on
                // the thread that called onSuccess instead of resuming the coroutine.
                cont.resume(result!!)
            }

            override fun onFailure(e: Exception) {
                // The failure is rethrown at the suspension point, so callers handle it with
                // try/catch.
                cont.resumeWithException(e)
            }

        })
    }

    fun findByTaskNumberOrDisplayText(text: String, statuses: List<String>, callback: LoadDataCallback<List<TaskInfo>>)

    fun findByWebTaskId(id: String, callback: LoadDataCallback<Task>)

    fun findTaskInfoByTaskId(id: Int, callback: LoadDataCallback<TaskInfo>)

    fun findTaskInfoByTaskId(id: List<Int>, callback: LoadDataCallback<List<TaskInfo>>)

    fun findTaskInfoByWebTaskId(id: String, callback: LoadDataCallback<TaskInfo>)

    fun saveTask(task: List<Task>, callback: LoadDataCallback<List<Task>>)

    /**
     * Same bridging as findByTaskIdSuspending, applied to the list form of saveTask; the returned
     * list is whatever the implementation passes to onSuccess.
     */
    suspend fun saveTaskSuspending(tasks: List<Task>): List<Task> = suspendCoroutine { cont ->
        saveTask(tasks, object : LoadDataCallback<List<Task>> {

            override fun onSuccess(result: List<Task>?) {
                cont.resume(result!!)
            }

            override fun onFailure(e: Exception) {
                cont.resumeWithException(e)
            }

        })
    }

    fun saveTask(task: Task, callback: LoadDataCallback<Task>)

    /**
     * Single-task counterpart; the result is the task handed to onSuccess, not necessarily the
     * argument instance.
     */
    suspend fun saveTaskSuspending(task: Task): Task = suspendCoroutine { cont ->
        saveTask(task, object : LoadDataCallback<Task> {

            override fun onSuccess(result: Task?) {
                cont.resume(result!!)
            }

            override fun onFailure(e: Exception) {
                cont.resumeWithException(e)
            }

        })
    }

    fun archiveTask(task: Task, callback: LoadDataCallback<Void>)

    fun delete(task: Task, callback: LoadDataCallback<Task>)

    /**
     * The default body throws NotImplementedException naming the runtime class, so this works only
     * in implementations that override it; unlike the other methods it returns a kotlinx Deferred.
     */
    fun deleteAsync(task: Task): Deferred<Task> = throw NotImplementedException("Method not implemented in ${this::class.java.simpleName}")

    fun delete(task: List<Task>, callback: LoadDataCallback<List<Task>>)

    fun deleteByIds(taskIds: List<Int>, callback: LoadDataCallback<List<Task>>)

    fun updateNoRecurse(task: Task, callback: LoadDataCallback<Task>)

    fun updateTaskStatus(id: Int, status: String, callback: LoadDataCallback<Void>)

    fun attachTaskCountPerTaskScreen(taskScreens: List<TaskScreen>, callback: LoadDataCallback<List<TaskScreen>>)

    fun downloadTask(dispatch: AssignedTasksPost, callback: LoadDataCallback<List<Task>>)

    fun uploadTask(taskUploadRequest: TaskUploadRequest, callback: LoadDataCallback<List<TaskActionUpdateResult>>)
}
