/*
 * Applies a chosen action to one task or to a batch of tasks, saves the changed tasks and records
 * the action as a TaskActionUpdateDetail, adding a TaskStatusLog when the device is offline.
 * executeUseCase picks the batch or single path, and both paths run the same steps: stamp the
 * modification date, optionally clear the agent, then either set the status or queue it for sync,
 * optionally attach the device location, and save. The detail record is built through a chain of
 * LoadDataCallback calls: look up an existing detail, then the service type, then create it, then
 * check for an existing status log before writing one. Only the task save reports to
 * useCaseCallback; failures further down the detail and status log chain are only logged.
 */
package com.cynovio.holmes.domain.usecase.task.action

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskStatusLogDataSource
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.TaskStatusLog
import com.cynovio.holmes.util.DateTimeUtil

import java.util.Date
import java.util.UUID

/**
 * Each data source is reached only through callbacks, so every later step runs inside the
 * onSuccess of the step before it.
 */
class ExecuteTaskActionUseCase(
    private val taskDataSource: TaskDataSource,
    private val taskActionUpdateDetailDataSource: TaskActionUpdateDetailDataSource,
    private val taskStatusLogDataSource: TaskStatusLogDataSource,
    private val serviceTypeDataSource: ServiceTypeDataSource,
    private val sessionValuesDataSource: SessionValuesDataSource,
    private val remoteConfigDataSource: RemoteConfigDataSource
) : UseCase<UseCaseRequest<ExecuteTaskActionUseCaseRequest>, UseCaseResponse<ExecuteTaskActionUseCaseResponse>>() {

    override fun executeUseCase(request: UseCaseRequest<ExecuteTaskActionUseCaseRequest>) {
        with(request.requestValue) {
            // A non-empty list takes precedence, so a request carrying both a list and a single
            // task is handled as a batch.
            if (!taskListItemViewModels.isNullOrEmpty()) {
                val tasksIds = taskListItemViewModels.map { it.mobileTaskId }
                processTasks(tasksIds, this)
            } else if (task != null) {
                processTask(task, this)
            } else {
                useCaseCallback?.onFailure(Exception("Unable to perform action. Task list or task is missing"))
            }
        }
    }

    private fun processTasks(taskIds: List<Int>, request: ExecuteTaskActionUseCaseRequest) {
        taskDataSource.findByTaskId(
            taskIds, object : LoadDataCallback<List<Task>> {
                override fun onSuccess(response: List<Task>?) {
                    request.run {
                        response?.let {
                            // A task whose forms list is null or empty counts as a stub and is
                            // dropped. For example, 5 ids with 2 stubs leave 3 tasks to update.
                            val tasks = it.filter { t -> !t.forms.isNullOrEmpty() }
                            // Make sure we never perform an action on an InComplete task
                            if (tasks.count() != it.count()) {
                                val errorMessage = StringBuilder("Unable to perform action to task stubs. Action=[")
                                    .append(action.label)
                                    .append(" ]").toString()
                                // This does not return, so the remaining complete tasks are still
                                // updated and saved below after the failure has been reported.
                                useCaseCallback?.onFailure(Exception(errorMessage))
                            }

                            tasks.forEach { t ->
                                t.mobileLastModifiedDate = DateTimeUtil.toMobileDateFormat(Date())

                                // An action that unassigns the agent clears agentId before saving,
                                // and the status log written later then takes its agent fields
                                // from this cleared value.
                                if (action.unassignAgent)
                                    t.agentId = null

                                // Online-only actions leave taskStatus as it is and record the
                                // target as nextTaskStatus, marking the task Ready for sync. Other
                                // actions change taskStatus directly, so their nextStatus must be
                                // non-null, or the !! throws.
                                if (action.isOnlineOnly) {
                                    t.syncStatus = Task.SyncStatus.Ready
                                    t.nextTaskStatus = action.nextStatus
                                } else {
                                    t.taskStatus = action.nextStatus!!
                                }
                            }

                            val taskNumbers = tasks.map { task -> task.taskNumber }
                            val messageBuilder = StringBuilder("Performing action ")
                                .append(action.label)
                                .append(" on ")
                                .append(tasks.count())
                                .append(" tasks ")
                                .append(taskNumbers)
                                .append('.')
                            Logger.i(TAG, messageBuilder.toString())

                            // Location is set before the save so that the captured location is
                            // saved with the task.
                            setCaptureLocation(action, tasks)
                            // The success callback fires only when the save returns a non-null
                            // list; a null response produces neither success nor failure.
                            taskDataSource.saveTask(tasks, object : LoadDataCallback<List<Task>> {
                                override fun onSuccess(response: List<Task>?) {
                                    response?.let {
                                        useCaseCallback?.onSuccess(
                                            UseCaseResponse(
                                                ExecuteTaskActionUseCaseResponse(tasks = it)
                                            )
                                        )
                                    }
                                }

                                override fun onFailure(exception: Exception) {
                                    useCaseCallback?.onFailure(exception)
                                }
                            })

                            // This starts right after the save call, not from the save's
                            // onSuccess, so the detail records are created even when the save
                            // later fails.
                            createOrUpdateTaskActionUpdateDetail(tasks, request)
                        }
                    }
                }

                // A lookup failure is logged and reported to the caller's callback.
                override fun onFailure(exception: Exception) {
                    request.run {
                        val messageBuilder = StringBuilder("Unable to perform action ")
                            .append(action.label)
                            .append(". Cannot find tasks one or more task from ids ")
                            .append(taskIds)
                        Logger.e(TAG, messageBuilder.toString(), exception)
                        useCaseCallback?.onFailure(Exception(messageBuilder.toString(), exception))
                    }
                }
            })
    }

    private fun processTask(task: Task, request: ExecuteTaskActionUseCaseRequest) {
        val action = request.action
        // Unlike the batch path, only an empty forms list is refused here; a task with null forms
        // passes this check.
        if (task.forms?.isEmpty() == true) {
            useCaseCallback?.onFailure(Exception(StringBuilder("Cannot perform action on task. Action=[")
                .append(action.label)
                .append("], Task=")
                .append(task.toLogString())
                .append('.').toString())
            )
            return
        }

        request.run {
            val messageBuilder = StringBuilder("Performing action ")
                .append(action.label)
                .append(" on task ")
                .append(task.toLogString())
                .append('.')
            Logger.i(TAG, messageBuilder.toString())

            task.run {
                mobileLastModifiedDate = DateTimeUtil.toMobileDateFormat(Date())
                if (action.unassignAgent)
                    agentId = null

                if (action.isOnlineOnly) {
                    syncStatus = Task.SyncStatus.Ready
                    nextTaskStatus = action.nextStatus
                } else {
                    // The non-online branch needs a non-null nextStatus, as in the batch path.
                    taskStatus = action.nextStatus!!
                }
            }

            setCaptureLocation(action, task)
            taskDataSource.saveTask(task, object : LoadDataCallback<Task> {
                override fun onSuccess(response: Task?) {
                    response?.let {
                        useCaseCallback?.onSuccess(
                            UseCaseResponse(
                                ExecuteTaskActionUseCaseResponse(task = it)
                            )
                        )
                    }
                }

                override fun onFailure(exception: Exception) {
                    useCaseCallback?.onFailure(exception)
                }
            })

            // The request is passed as this from the run block; as in the batch path, the detail
            // is created regardless of how the save ends.
            createOrUpdateTaskActionUpdateDetail(task, this)
        }
    }

    private fun setCaptureLocation(action: Action, tasks: List<Task>) {
        tasks.forEach {
            setCaptureLocation(action, it)
        }
    }

    /**
     * The location is read whatever the action says, using the remote config maximum age. Nothing
     * is attached when the action does not capture geolocation or no recent enough location is
     * available.
     */
    private fun setCaptureLocation(action: Action, task: Task) {
        // should we capture geolocation
        val location = sessionValuesDataSource.getCurrentLocation(remoteConfigDataSource.locationMaxAgeInMillis)
        if (action.isCaptureGeolocation && location != null) {
            task.capturedMobileLocation = AddressEntity(location.latitude, location.longitude).apply {
                accuracy = location.accuracy
                // The fix time is turned into a Date, so the timestamp shows when the location was
                // taken, not when the action ran.
                timestamp = Date(location.time)
            }
        }
    }

    private fun createOrUpdateTaskActionUpdateDetail(tasks: List<Task>, request: ExecuteTaskActionUseCaseRequest) {
        tasks.forEach {
            createOrUpdateTaskActionUpdateDetail(it, request)
        }
    }

    private fun createOrUpdateTaskActionUpdateDetail(task: Task, request: ExecuteTaskActionUseCaseRequest) {
        // Wraps the generic detail creation with a callback that, once the detail exists, goes on
        // to the offline status log step.
        createOrUpdateTaskActionUpdateDetail(task, request.action, request.taskScreen, object : LoadDataCallback<TaskActionUpdateDetail> {
            override fun onSuccess(response: TaskActionUpdateDetail?) {
                response?.let {
                    // The action here comes from requestValues held by the UseCase base, not from
                    // the request argument. let is called without a safe call, so null is checked
                    // inside.
                    requestValues?.requestValue?.action.let { reqAct ->
                        if (reqAct != null) {
                            handleOnlineOfflineAction(reqAct, task, it, request.isNetworkAvailable)
                        }
                    }
                }
            }

            // A failure anywhere in the detail chain stops here: it is logged and the caller is
            // not told.
            override fun onFailure(exception: Exception) {
                val messageBuilder = StringBuilder("Unable to create TaskActionUpdateDetail for task ")
                    .append(task.taskNumber)
                Logger.e(TAG, messageBuilder.toString(), exception)
            }
        })
    }

    private fun createOrUpdateTaskActionUpdateDetail(
        task: Task, action: Action, screen: TaskScreen, callback: LoadDataCallback<TaskActionUpdateDetail>
    ) {
        taskActionUpdateDetailDataSource.findByMobileId(task.mobileTaskId, object : LoadDataCallback<TaskActionUpdateDetail> {
            override fun onSuccess(response: TaskActionUpdateDetail?) {
                // An existing detail is reused only when it is not pending. A pending one, or none
                // at all, leads to a new TaskActionUpdateDetail, so a pending record is never
                // overwritten.
                val taskActionUpdateDetail = if (response != null && !response.isPending) response else TaskActionUpdateDetail()
                taskActionUpdateDetail.run {
                    this.action = action.label
                    this.screen = screen.url
                    this.taskId = task.id
                    this.taskNumber = task.taskNumber
                    this.isOnline = action.isOnlineOnly
                    // Each call gets a fresh correlation id. For example, mobileTaskId 42 gives
                    // "42-" followed by a random UUID, so repeated actions on one task get
                    // different ids.
                    this.correlationId = "${task.mobileTaskId}-${UUID.randomUUID()}"

                    if (action.isOnlineOnly)
                        // Only online actions carry the full task inside the detail.
                        this.task = task
                }

                val serviceTypeId = task.serviceTypeId
                // A null or blank service type stops the chain before anything is created, and the
                // detail filled in above is dropped.
                if (serviceTypeId.isNullOrBlank()) {
                    callback.onFailure(Exception("No service type defined for task."))
                    return
                }

                serviceTypeDataSource.findById(serviceTypeId, object : LoadDataCallback<ServiceType> {
                    override fun onSuccess(response: ServiceType?) {
                        // A null ServiceType still leads to the create call, with serviceGroupId
                        // left at whatever the reused or new detail already held.
                        response?.let {
                            taskActionUpdateDetail.serviceGroupId = it.group?.id
                        }

                        taskActionUpdateDetailDataSource.create(taskActionUpdateDetail, callback)
                    }

                    override fun onFailure(exception: Exception) {
                        val messageBuilder = StringBuilder("Service type not found ").append(task.serviceTypeId).append('.')
                        callback.onFailure(Exception(messageBuilder.toString(), exception))
                    }
                })
            }

            override fun onFailure(exception: Exception) {
                callback.onFailure(Exception("Could not create TaskActionUpdateDetail.", exception))
            }
        })
    }

    /**
     * Nothing happens while the network is available, so status logs are written on the device
     * only for actions taken offline.
     */
    private fun handleOnlineOfflineAction(action: Action, task: Task, taskActionUpdateDetail: TaskActionUpdateDetail, isNetworkAvailable: Boolean) {

        // Only when the network is down, create a TaskStatusLog record on the device
        if (!isNetworkAvailable) {
            findStatusLog(task, action, object : LoadDataCallback<TaskStatusLog> {
                override fun onSuccess(response: TaskStatusLog?) {
                    // A log is added only when none exists yet for this task and target status, so
                    // repeating the same action offline does not add a duplicate.
                    if (response == null) {
                        addTaskStatusLog(task, action, taskActionUpdateDetail)
                    }
                }

                override fun onFailure(exception: Exception) {
                    val messageBuilder = StringBuilder("Unable to create status and audit logs for ")
                        .append(task.taskNumber)
                        .append(". Error while querying status logs.")
                    Logger.e(TAG,  messageBuilder.toString(), exception)
                }
            })
        }
    }

    private fun findStatusLog(task: Task, action: Action, callback: LoadDataCallback<TaskStatusLog>) {
        // A missing nextStatus goes straight to onFailure, and no data source is queried.
        action.nextStatus?.let {
            // Tasks that have a server id are matched by that id; tasks that exist only on the
            // device are matched by mobileTaskId.
            if (isForDispatch(task)) {
                taskStatusLogDataSource.findByTaskIdAndStatus(task.id!!, it, callback)
            } else {
                taskStatusLogDataSource.findByMobileTaskIdAndStatus(task.mobileTaskId, it, callback)
            }
        } ?: callback.onFailure(Exception("Missing action next status."))
    }

    private fun isForDispatch(task: Task): Boolean {
        // Both null and "" count as no server id, so the task is treated as existing only on the
        // device.
        return !task.id.isNullOrEmpty()
    }

    private fun addTaskStatusLog(task: Task, action: Action, taskActionUpdateDetail: TaskActionUpdateDetail) {
        with(TaskStatusLog()) {
            taskStatus = action.nextStatus
            // The task's agent fills both the agent and the source fields, and the session agent
            // name fills both name fields.
            agentId = task.agentId
            sourceId = task.agentId
            agent = sessionValuesDataSource.agentName
            source = sessionValuesDataSource.agentName
            timeStamp = DateTimeUtil.dateAndConvertToWebformatToDate
            this.taskActionUpdateDetail = taskActionUpdateDetail
            this.action = action.label
            isOnline = action.isOnlineOnly
            mobileTaskId = task.mobileTaskId
            // Task number and server id are copied only for tasks that have a server id;
            // device-only tasks are linked through mobileTaskId alone.
            if (isForDispatch(task)) {
                taskNumber = task.taskNumber
                taskId = task.id
            }

            // The outcome of the create is only logged and is not passed on to useCaseCallback.
            taskStatusLogDataSource.create(this, object : LoadDataCallback<TaskStatusLog> {
                override fun onSuccess(response: TaskStatusLog?) {
                    val messageBuilder = StringBuilder("Successfully created status log for ")
                        .append(task.toLogString())
                        .append('.')
                    Logger.d(TAG, messageBuilder.toString())
                }

                override fun onFailure(exception: Exception) {
                    val messageBuilder = StringBuilder("Unable to create status log for ")
                        .append(task.toLogString())
                        .append('.')
                    Logger.e(TAG, messageBuilder.toString(), exception)
                }
            })
        }
    }

    companion object {
        val TAG: String = ExecuteTaskActionUseCase::class.java.simpleName
    }
}
