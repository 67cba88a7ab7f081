/*
 * Implements TaskDataSource by routing every call to one of two injected sources of that same
 * interface. Storage, lookup, counting, archiving and deletion go to the local source. Task stubs,
 * uploads, downloads and dispatch acknowledgements go to the remote source. Most calls hand the
 * caller's callback straight through, so results and errors arrive exactly as the chosen source
 * reports them. Only deleteByIds chains two local steps, a lookup and then a delete.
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

/**
 * Holds no state besides the two sources. The private constructor makes getInstance the only way
 * to build one.
 */
class TaskRepository private constructor(private val localDataSource: TaskDataSource,
                                         private val remoteDataSource: TaskDataSource) : TaskDataSource {

    /**
     * Sync candidates come only from local storage, and forceSync is forwarded unchanged for the
     * local source to act on.
     */
    override fun findAllTasksForSync(forceSync: Boolean,
                                     callback: LoadDataCallback<List<Task>>) {
        localDataSource.findAllTasksForSync(forceSync, callback)
    }

    /**
     * The filter list goes to the local source as given, and its resulting list is returned to the
     * caller untouched.
     */
    override fun attachTaskCountPerTaskScreen(filters: List<TaskScreen>, callback: LoadDataCallback<List<TaskScreen>>) {
        localDataSource.attachTaskCountPerTaskScreen(filters, callback)
    }

    override fun findAllTasksForSyncing(callback: LoadDataCallback<List<TaskInfo>>) {
        localDataSource.findAllTasksForSyncing(callback)
    }

    override fun findTaskInfoByTaskId(taskId: Int, callback: LoadDataCallback<TaskInfo>) {
        localDataSource.findTaskInfoByTaskId(taskId, callback)
    }

    /**
     * The list overload answers through one callback carrying one result list, instead of one
     * callback per id.
     */
    override fun findTaskInfoByTaskId(taskIds: List<Int>,
                                      callback: LoadDataCallback<List<TaskInfo>>) {
        localDataSource.findTaskInfoByTaskId(taskIds, callback)
    }

    override fun delete(task: Task, callback: LoadDataCallback<Task>) {
        localDataSource.delete(task, callback)
    }

    /**
     * Returns the local source's Deferred as is, so awaiting it waits on the local delete itself.
     */
    override fun deleteAsync(task: Task): Deferred<Task> = localDataSource.deleteAsync(task)

    /**
     * This overload passes an end date to the local lookup; the parameterless overload below
     * passes no date.
     */
    override fun findAllArchivedTask(endDate: Date,
                                     callback: LoadDataCallback<List<Task>>) {
        localDataSource.findAllArchivedTask(endDate, callback)
    }

    override fun saveTask(task: Task,
                          callback: LoadDataCallback<Task>) {
        localDataSource.saveTask(task, callback)
    }

    override fun updateNoRecurse(task: Task,
                                 callback: LoadDataCallback<Task>) {
        localDataSource.updateNoRecurse(task, callback)
    }

    override fun createTask(task: Task,
                            callback: LoadDataCallback<Task>) {
        localDataSource.createTask(task, callback)
    }

    override fun createTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        localDataSource.createTask(tasks, callback)
    }

    override fun findAll(callback: LoadDataCallback<List<Task>>) {
        localDataSource.findAll(callback)
    }

    override fun findAllArchivedTask(callback: LoadDataCallback<List<Task>>) {
        localDataSource.findAllArchivedTask(callback)
    }

    override fun findAllArchivedTaskInfo(callback: LoadDataCallback<List<TaskInfo>>) {
        localDataSource.findAllArchivedTaskInfo(callback)
    }

    override fun findAllTaskInfo(callback: LoadDataCallback<List<TaskInfo>>) {
        localDataSource.findAllTaskInfo(callback)
    }

    override fun findByTaskId(taskId: Int,
                              callback: LoadDataCallback<Task>) {
        localDataSource.findByTaskId(taskId, callback)
    }

    override fun findByTaskId(taskIds: List<Int>,
                              callback: LoadDataCallback<List<Task>>) {
        localDataSource.findByTaskId(taskIds, callback)
    }

    override fun findByWebTaskId(webTaskId: String,
                                 callback: LoadDataCallback<Task>) {
        localDataSource.findByWebTaskId(webTaskId, callback)
    }

    override fun saveTask(tasks: List<Task>,
                          callback: LoadDataCallback<List<Task>>) {
        localDataSource.saveTask(tasks, callback)
    }

    override fun updateTaskStatus(taskId: Int,
                                  taskStatus: String,
                                  callback: LoadDataCallback<Void>) {
        localDataSource.updateTaskStatus(taskId, taskStatus, callback)
    }

    override fun delete(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        localDataSource.delete(tasks, callback)
    }

    /**
     * Task stubs are the one lookup served remotely; every other find in this class reads the
     * local source.
     */
    override fun findAllTaskStubs(callback: LoadDataCallback<List<TaskStub>>) {
        remoteDataSource.findAllTaskStubs(callback)
    }

    override fun findTaskInfoByWebTaskId(webTaskId: String,
                                         callback: LoadDataCallback<TaskInfo>) {
        localDataSource.findTaskInfoByWebTaskId(webTaskId, callback)
    }

    /**
     * Resolves the mobile ids to Task objects first, because the local delete takes tasks rather
     * than ids. A lookup failure goes straight to the caller, and the delete's own success or
     * failure then reaches the caller through the same callback.
     */
    override fun deleteByIds(mobileIds: List<Int>,
                             callback: LoadDataCallback<List<Task>>) {
        localDataSource.findByTaskId(mobileIds, object : LoadDataCallback<List<Task>> {
            override fun onFailure(e: java.lang.Exception) {
                callback.onFailure(e)
            }

            override fun onSuccess(tasks: List<Task>?) {
                // A null lookup result skips the delete step.
                tasks?.let { localDataSource.delete(it, callback) }
            }
        })
    }

    override fun findAllActiveTask(filters: List<String>,
                                   callback: LoadDataCallback<List<TaskInfo>>) {
        localDataSource.findAllActiveTask(filters, callback)
    }

    /**
     * Both the service-type set and the filter strings are forwarded as given; any narrowing
     * happens in the local source.
     */
    override fun findAllActiveTaskByServiceTypes(serviceTypeIds: Set<String>,
                                                 filters: List<String>,
                                                 callback: LoadDataCallback<List<TaskInfo>>) {
        localDataSource.findAllActiveTaskByServiceTypes(serviceTypeIds, filters, callback)
    }

    override fun findByTaskNumberOrDisplayText(input: String,
                                               filters: List<String>,
                                               callback: LoadDataCallback<List<TaskInfo>>) {
        localDataSource.findByTaskNumberOrDisplayText(input, filters, callback)
    }

    /**
     * Upload, download and acknowledgement all use the remote source. Nothing here writes their
     * results to local storage, so a caller that needs the downloaded tasks stored must save them
     * itself.
     */
    override fun uploadTask(request: TaskUploadRequest,
                            loadDataCallback: LoadDataCallback<List<TaskActionUpdateResult>>) {
        remoteDataSource.uploadTask(request, loadDataCallback)
    }

    override fun downloadTask(request: AssignedTasksPost,
                              loadDataCallback: LoadDataCallback<List<Task>>) {
        remoteDataSource.downloadTask(request, loadDataCallback)
    }

    override fun acknowledgeDispatchTask(assignedTasksPost: AssignedTasksPost,
                                         callback: LoadDataCallback<List<AcknowledgeTask>>) {
        remoteDataSource.acknowledgeDispatchTask(assignedTasksPost, callback)
    }

    override fun archiveTask(task: Task,
                             callback: LoadDataCallback<Void>) {
        localDataSource.archiveTask(task, callback)
    }

    /**
     * getInstance returns a fresh repository on every call, so two callers passing the same
     * sources get distinct instances.
     */
    companion object {
        // Prevent direct instantiation.
        fun getInstance(localDataSource: TaskDataSource,
                        remoteDataSource: TaskDataSource): TaskRepository =
                TaskRepository(localDataSource, remoteDataSource)
    }
}
