/*
 * Fulfils the task data source contract by forwarding four operations to WebService: listing task
 * stubs, uploading task action updates, acknowledging dispatched tasks and downloading assigned
 * tasks. Each of these passes its arguments and callback through untouched, so results and
 * failures come back only through the callback as WebService delivers them. All other members,
 * which cover creating, saving, looking up, archiving, changing status, deleting and counting
 * tasks per screen, throw NotImplementedException as soon as they are called and never touch the
 * callback. Those calls therefore have to be served by some other TaskDataSource.
 */
package com.cynovio.holmes.data.source.remote

import com.cynovio.holmes.api.model.AssignedTasksPost
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.remote.web.TaskUploadRequest
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.AcknowledgeTask
import com.cynovio.holmes.model.TaskActionUpdateResult
import com.cynovio.holmes.model.TaskInfo
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.taskstub.domain.model.TaskStub

import java.util.Date

import org.apache.commons.lang3.NotImplementedException

/**
 * Task Remote Data source
 */
class TaskRemoteDataSource
/** Initialize the task remote data source */
constructor(val webService: WebService) : TaskDataSource {

    // Both createTask overloads, for a list and for a single task, throw before the callback is
    // touched. A caller waiting on the callback would never be notified; the exception surfaces on
    // the calling thread instead.
    override fun createTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun createTask(task: Task, callback: LoadDataCallback<Task>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun saveTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun saveTask(task: Task, callback: LoadDataCallback<Task>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    // findAllTasksForSyncing and findAllTasksForSync are separate members. Both throw here,
    // whatever the forSync flag.
    override fun findAllTasksForSyncing(callback: LoadDataCallback<List<TaskInfo>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    // Lookups by mobile task id, by a list of ids or by web task id all throw whatever the id, and
    // no request is sent for them.
    override fun findByTaskId(taskId: Int, callback: LoadDataCallback<Task>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findByTaskId(taskIds: List<Int>, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findByWebTaskId(webTaskId: String, callback: LoadDataCallback<Task>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findAllTasksForSync(forSync: Boolean, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    // One of the four calls that reach the network. The web service fills the callback with
    // TaskStub objects.
    override fun findAllTaskStubs(callback: LoadDataCallback<List<TaskStub>>) {
        this.webService.getAllTaskStubs(callback)
    }

    // TaskInfo lookups throw just like the Task lookups above, so there is no remote read of task
    // info here.
    override fun findTaskInfoByTaskId(taskId: Int, callback: LoadDataCallback<TaskInfo>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findTaskInfoByTaskId(taskIds: List<Int>, callback: LoadDataCallback<List<TaskInfo>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findTaskInfoByWebTaskId(webTaskId: String, callback: LoadDataCallback<TaskInfo>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    // findAll and every archive, active-task and search query below throw whatever the filters,
    // service type ids or end date, including empty lists or sets.
    override fun findAll(callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findAllArchivedTaskInfo(callback: LoadDataCallback<List<TaskInfo>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findAllActiveTask(filters: List<String>, callback: LoadDataCallback<List<TaskInfo>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findAllActiveTaskByServiceTypes(serviceTypeIds: Set<String>, filters: List<String>, callback: LoadDataCallback<List<TaskInfo>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findAllArchivedTask(callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findAllArchivedTask(endDate: Date, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findAllTaskInfo(callback: LoadDataCallback<List<TaskInfo>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findByTaskNumberOrDisplayText(input: String, filters: List<String>, callback: LoadDataCallback<List<TaskInfo>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    // The request object is forwarded unchanged. The callback is named loadDataCallback here but
    // plays the same role and receives a list of TaskActionUpdateResult.
    override fun uploadTask(request: TaskUploadRequest, loadDataCallback: LoadDataCallback<List<TaskActionUpdateResult>>) {
        this.webService.uploadTaskByTaskActionUpdateDetails(request, loadDataCallback)
    }

    // Archiving, status changes and every delete variant throw, so changes to task state are never
    // pushed through these members.
    override fun archiveTask(task: Task, callback: LoadDataCallback<Void>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun updateNoRecurse(task: Task, callback: LoadDataCallback<Task>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun updateTaskStatus(statusId: Int, taskStatus: String, callback: LoadDataCallback<Void>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun delete(task: Task, callback: LoadDataCallback<Task>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun delete(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun deleteByIds(mobileIds: List<Int>, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    // Task counts per screen are not computed remotely: the call throws and the given TaskScreen
    // list is left as it was.
    override fun attachTaskCountPerTaskScreen(taskScreens: List<TaskScreen>, callback: LoadDataCallback<List<TaskScreen>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    // The same AssignedTasksPost type is taken here and by downloadTask. Both hand it unchanged to
    // WebService along with their callbacks.
    override fun acknowledgeDispatchTask(assignedTasksPost: AssignedTasksPost, callback: LoadDataCallback<List<AcknowledgeTask>>) {
        webService.acknowledgeDispatchTask(assignedTasksPost, callback)
    }

    override fun downloadTask(request: AssignedTasksPost, loadDataCallback: LoadDataCallback<List<Task>>) {
        webService.downloadTask(request, loadDataCallback)
    }
}
