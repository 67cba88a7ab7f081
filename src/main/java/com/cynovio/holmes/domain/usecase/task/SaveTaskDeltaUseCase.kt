/*
 * Applies a user action or sync trigger to one or more tasks, saves the changed tasks locally, and
 * queues an UpdateTaskModel describing each change. executeUseCase starts the timers and asks the
 * task screen source for all screens, passing a SaveTaskDeltaLoadCallback built from this instance
 * and the request. processTask handles one task and processTasks a batch, each changing the agent,
 * status and captured location before saving. For each task an update record is built by diffing
 * against the last stored snapshot, and only then is a new snapshot written, so the old snapshot
 * must still be present when the diff runs. Outcomes go through useCaseCallback, and
 * saveTaskDeltaDuration is logged before each reported success or failure.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.api.model.toLogString as updateTaskModelsToLogString
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.data.source.FormDataSource
import com.cynovio.holmes.data.source.PhotoDataSource
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.data.source.TaskSnapshotDataSource
import com.cynovio.holmes.data.source.UpdateTaskModelDataSource
import com.cynovio.holmes.domain.usecase.task.action.ExecuteTaskActionUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.action.assignObjectIdIfBlank
import com.cynovio.holmes.domain.usecase.task.action.getAllValues
import com.cynovio.holmes.domain.usecase.task.action.getCurrentValues
import com.cynovio.holmes.domain.usecase.task.action.getDiffFrom
import com.cynovio.holmes.domain.usecase.task.load.v2.LoadTaskUseCase
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.AssignActionType
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.toLogString
import com.cynovio.holmes.util.DateTimeUtil
import kotlinx.coroutines.runBlocking
import java.util.Calendar
import java.util.Date
import java.util.UUID

/**
 * The internal members let other code in the same module, such as the load callback, reach the
 * screen source and timers.
 */
class SaveTaskDeltaUseCase(
  private val taskDataSource: TaskDataSource,
  private val formDataSource: FormDataSource,
  private val attachmentDataSource: AttachmentDataSource,
  private val taskSnapshotDataSource: TaskSnapshotDataSource,
  private val sessionsValuesDataSource: SessionValuesDataSource,
  private val updateTaskModelDataSource: UpdateTaskModelDataSource,
  internal val taskScreenDataSource: TaskScreenDataSource,
  private val remoteConfigDataSource: RemoteConfigDataSource,
  private val photoDataSource: PhotoDataSource
) : UseCase<UseCaseRequest<SyncTaskUseCaseRequest>, UseCaseResponse<ExecuteTaskActionUseCaseResponse>>() {

  /**
   * Duration calculator to log the duration it takes to create the updatetask and save it.
   */
  internal val saveTaskDeltaDuration: DurationCalculator = DurationCalculator(0, "SaveTaskDelta")

  /**
   * Started in executeUseCase right before the task screen lookup, alongside
   * saveTaskDeltaDuration.
   */
  internal val getTaskScreenDuration: DurationCalculator = DurationCalculator(0, "GetTaskScreen")

  /**
   * Sets the photo of each `ESIGNATURE` field's attachment to the local photo whose id is the field's mobile value.
   */
  private fun populateSignaturePhotos(task: Task) {
    // The trimmed mobile value is parsed with toInt, so " 42 " loads photo 42, while a non-numeric
    // value throws NumberFormatException. That exception leaves generateUpdateTask and is reported
    // as a failure by the caller's catch. A blank value, a missing photo or a null attachment
    // leaves the field unchanged.
    task.forms?.forEach { form ->
      form.fields?.forEach { field ->
        if (field.type == FieldType.ESIGNATURE.intValue) {
          field.mobileValue
            ?.trim { it <= ' ' }
            ?.takeIf { it.isNotEmpty() }
            ?.toInt()
            ?.let { photoDataSource.getPhoto(it) }
            ?.let { field.attachment?.photo = it }
        }
      }
    }
  }

  /**
   * Process a single task.
   *
   * @param task The task to perform the action on.
   * @param request The {@link SyncTaskUseCaseRequest} object.
   */
  internal fun processTask(
    task: Task,
    request: SyncTaskUseCaseRequest,
    taskScreens: List<TaskScreen>?,
    taskScreenUrl: String?,
    isDeleteUpdate: Boolean = false
  ) {
    val action = request.action
    // Without an action, the sync trigger's string names the operation in logs and errors; both
    // may be null.
    val actionLabel = action?.label ?: request.syncTrigger?.stringValue

    // Only an empty non-null form list stops here; a null forms list passes this check and is
    // processed.
    task.forms?.takeIf { it.isEmpty() }?.let {
      saveTaskDeltaDuration.log(withTopic(SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync"))
      useCaseCallback?.onFailure(
        Exception("Cannot perform action on task. Action=[$actionLabel], Task Number=[${task.taskNumber}].")
      )
      return
    }

    actionLabel?.let {
      Logger.i(
        withTopic(SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync"),
        "Performing action $it on task ${task.taskNumber}.")
    }

    // Stamped before any save, so the saved task, the update record and the snapshot all carry the
    // new time.
    task.mobileLastModifiedDate = DateTimeUtil.toMobileDateFormat(Date())

    // Either unassign flag clears the agent, but the assign-to-self check below runs afterwards,
    // so an action with both set ends with the session's agent.
    when {
      action?.unassignAgent == true -> task.agentId = null
      action?.assignActionOptions?.assignActionType == AssignActionType.CLEAR.intValue -> task.agentId = null
      else -> {}
    }

    if (action?.isAssignToSelf == true) {
      task.agentId = sessionsValuesDataSource.agentId
    }

    // Records the status before the action changes it; when nextStatus is null both fields hold
    // the same value.
    task.originalTaskStatus = task.taskStatus
    action?.nextStatus?.let {
      task.taskStatus = it
    }

    // Sets a location only when the action asks for geolocation and the session has a fix within
    // the remote-config maximum age.
    setCaptureLocation(action, task)

    // Create the local task.
    runBlocking {
      // Runs the suspending saves on the calling thread through the enclosing runBlocking. Any
      // exception from assigning ids, saving or building the update is logged with the duration
      // and passed to onFailure.
      try {
        assignObjectId(task)

        val newTask = saveTask(task, action, taskScreenUrl, isDeleteUpdate)
        // A null result from saveTask ends processing with no success or failure callback and no
        // duration log.
        newTask?.run {
          saveTaskDeltaDuration.log(withTopic(this@SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync"))
          useCaseCallback?.onSuccess(UseCaseResponse(ExecuteTaskActionUseCaseResponse(task = this)))
        }
      } catch (error: Exception) {
        saveTaskDeltaDuration.log(withTopic(this@SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync"))
        useCaseCallback?.onFailure(error)
      }
    }
  }

  /**
   * Process many tasks.
   *
   * @param taskIds The ids of the tasks to perform the action on.
   * @param request The {@link SyncTaskUseCaseRequest} object.
   */
  internal fun processTasks(
    taskIds: List<Int>,
    request: SyncTaskUseCaseRequest,
    taskScreenUrl: String?,
    isDeleteUpdate: Boolean = false
  ) {
    runBlocking {
      // A failed lookup is only logged, and a null result returns silently; neither case reaches
      // useCaseCallback.
      val tasks = try {
        taskDataSource.findByTaskIdSuspending(taskIds)
      } catch (error: Exception) {
        val action = request.action
        val actionLabel = action?.label ?: request.syncTrigger?.stringValue
        Logger.e(
          withTopic(this@SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync"),
          "Unable to perform action $actionLabel. Cannot find tasks one or more task from ids $taskIds",
          error
        )
        return@runBlocking
      } ?: return@runBlocking

      Logger.i(
        withTopic(SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync"),
        "Processing tasks: ${tasks.toLogString()}"
      )

      val action = request.action
      val actionLabel = action?.label ?: request.syncTrigger?.stringValue

      // Tasks whose forms are null or empty are dropped from the batch.
      val tasksWithForms: List<Task> = tasks.filter { !it.forms.isNullOrEmpty() }

      Logger.i(
        withTopic(SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync"),
        "Tasks with forms: ${tasksWithForms.toLogString()}"
      )

      // Reports failure when any task lacks forms but does not return, so with three ids and one
      // formless task, the two others still go through the steps below and may also reach
      // onSuccess.
      if (tasksWithForms.size != tasks.size) {
        saveTaskDeltaDuration.log(
          withTopic(SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync")
        )
        useCaseCallback?.onFailure(
          Exception("Unable to perform action ${action?.label} to task with missing forms")
        )
      }

      // Applies the same timestamp, agent and status changes as processTask, to each task in turn.
      tasksWithForms.forEach { task ->
        task.mobileLastModifiedDate = DateTimeUtil.toMobileDateFormat(Date())

        when {
          action?.unassignAgent == true -> task.agentId = null
          action?.assignActionOptions?.assignActionType == AssignActionType.CLEAR.intValue -> task.agentId = null
          else -> {}
        }

        if (action?.isAssignToSelf == true) {
          task.agentId = sessionsValuesDataSource.agentId
        }

        task.originalTaskStatus = task.taskStatus
        action?.nextStatus?.let {
          task.taskStatus = it
        }
      }

      val taskNumbers = tasksWithForms.map { it.taskNumber }
      actionLabel?.let {
        Logger.i(
          withTopic(SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync"),
          "Performing action $it on tasks $taskNumbers."
        )
      }

      // Locations are captured only when an action exists, using the list overload.
      action?.let { setCaptureLocation(it, tasksWithForms) }

      try {
        // Delete updates skip id assignment and saving and go straight to building update records.
        val newTasks = if (isDeleteUpdate) {
          tasksWithForms
        } else {
          tasksWithForms.forEach { assignObjectId(it) }

          // A null result from the batch save ends the block without any callback.
          taskDataSource.saveTaskSuspending(tasksWithForms)
            ?.also {
              Logger.i(
                withTopic(SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync"),
                "Saved tasks: ${it.toLogString()}"
              )
            } ?: return@runBlocking
        }

        // Create updateTasks
        newTasks.map {
          // Each update record diffs against the task's previous snapshot, which must still be
          // stored; snapshots are overwritten only further down.
          generateUpdateTask(it, action, taskScreenUrl, isDeleteUpdate)
        }
        .run {
          // All update records for the batch are stored in one call.
          updateTaskModelDataSource.save(this)
          Logger.i(
            withTopic(SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync"),
            "Saved updateTaskModels: ${this.updateTaskModelsToLogString()}"
          )
        }

        // The archive date is set only for online-only actions with a next status, after the tasks
        // and update records are saved, so only the snapshots below receive it.
        action?.nextStatus?.let { nextStatus ->
          action.isOnlineOnly.takeIf { it }?.let {
            newTasks.forEach {
              it.archiveDate = Date()
            }
          }
        }

        // Unlike saveTask, this path also writes snapshots for delete updates.
        taskSnapshotDataSource.saveSuspending(newTasks)
        Logger.i(
          withTopic(SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync"),
          "Saved snapshots: ${newTasks.toLogString()}"
        )
        saveTaskDeltaDuration.log(
          withTopic(SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync")
        )

        useCaseCallback?.onSuccess(UseCaseResponse(ExecuteTaskActionUseCaseResponse(tasks = newTasks)))
      } catch (error: Exception) {
        saveTaskDeltaDuration.log(withTopic(this@SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync"))
        useCaseCallback?.onFailure(error)
      }
    }
  }

  private fun setCaptureLocation(action: Action?, task: Task) {
    // The location is read before the flag is checked, even when the action does not capture
    // geolocation.
    val currentLocation = sessionsValuesDataSource.getCurrentLocation(remoteConfigDataSource.locationMaxAgeInMillis)
    if (action?.isCaptureGeolocation == true && currentLocation != null) {
      task.capturedMobileLocation = AddressEntity(
        currentLocation.latitude,
        currentLocation.longitude
      ).apply {
        accuracy = currentLocation.accuracy
        timestamp = Date(currentLocation.time)
      }
    }
  }

  /**
   * Assigns an object id to the task if it is blank, then saves its forms and attachments.
   */
  private suspend fun assignObjectId(task: Task) {
    // Forms and attachments are written again only when a new object id was assigned; otherwise
    // nothing is saved here.
    val isAssigned = task.assignObjectIdIfBlank()

    if (!isAssigned) {
      return
    }

    Logger.i(LoadTaskUseCase.TAG, "Task ${task.taskNumber} is set with object id")

    task.forms?.let {
      formDataSource.saveFormSuspending(it.toList())
    }

    task.attachments?.let {
      attachmentDataSource.saveAttachmentSuspending(it.toList())
    }
  }

  /**
   * Builds one update record and stores it as a single-element list.
   */
  private suspend fun createUpdateTask(task: Task, action: Action?, taskScreenUrl: String?, isDeleteUpdate: Boolean = false) {
    // Create updateTask
    val updateTask = generateUpdateTask(task, action, taskScreenUrl, isDeleteUpdate)
    updateTaskModelDataSource.save(listOf(updateTask))
    Logger.i(
      withTopic(SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync"),
      "Saved updateTask: ${updateTask.toLogString()}")
  }

  /**
   * Both timers start before the screen lookup, so saveTaskDeltaDuration covers the lookup as well
   * as the save.
   */
  override fun executeUseCase(request: UseCaseRequest<SyncTaskUseCaseRequest>) {
    val requestValue = request.requestValue

    saveTaskDeltaDuration.start()

    getTaskScreenDuration.start()

    taskScreenDataSource.findAll(SaveTaskDeltaLoadCallback(this@SaveTaskDeltaUseCase, requestValue))
  }

  private suspend fun generateUpdateTask(
    task: Task,
    action: Action?,
    taskScreenUrl: String?,
    isDeleteUpdate: Boolean = false
  ): UpdateTaskModel {
    // A delete update gets a random id and the service type, or the literal "NULL" when that is
    // absent. It is flagged deleted and stamped now, without reading a snapshot or computing a
    // diff.
    val updateTask = if (isDeleteUpdate) {
      UpdateTaskModel(
        UUID.randomUUID().toString(),
        task.serviceTypeId ?: "NULL"
      ).apply {
        taskId = task.id
        objectId = task.objectId
        isDeleted = true
        timestamp = Calendar.getInstance().time
      }
    } else {
      val taskSnapshot = taskSnapshotDataSource.findTaskSnapshotAsync(task.mobileTaskId).await()
      populateSignaturePhotos(task)
      // Picks the values to send. With a snapshot it sends only the diff; with a server id but no
      // snapshot, the current values; otherwise, as for a task created offline, all values.
      val valuesDiff = taskSnapshot?.let {
        task.getDiffFrom(it, UUID.randomUUID().toString(), Date())
      } ?: task.id?.let {
        task.getCurrentValues(UUID.randomUUID().toString(), Calendar.getInstance().time)
      } ?: task.getAllValues(UUID.randomUUID().toString(), Calendar.getInstance().time)

      // Each update carries exactly one identifier. With id 7 and no object id it gets taskId 7;
      // any object id takes precedence over the id. A task with neither is given a fresh object
      // id, which the update also carries.
      when {
        task.id == null && task.objectId == null -> {
          task.objectId = UUID.randomUUID().toString()
          valuesDiff.taskId = null
          valuesDiff.objectId = task.objectId
        }
        task.id != null && task.objectId == null -> {
          valuesDiff.taskId = task.id
          valuesDiff.objectId = null
        }
        task.objectId != null -> {
          valuesDiff.apply {
            objectId = task.objectId
            taskId = null
          }
        }
      }
      // An update counts as outgoing when the action unassigns the agent or is online only.
      valuesDiff.isTaskOutgoing = action?.unassignAgent == true || action?.isOnlineOnly == true
      // Online-only updates also carry the action label and the task screen URL.
      if (action?.isOnlineOnly == true) {
        valuesDiff.apply {
          this.action = action.label
          this.screenUrl = taskScreenUrl
        }
      }
      valuesDiff
    }
    return updateTask
  }

  private suspend fun saveTask(
    task: Task,
    action: Action?,
    taskScreenUrl: String?,
    isDeleteUpdate: Boolean = false
  ): Task? {
    val newTask = if (isDeleteUpdate) {
      task
    } else {
      // If the data source returns null, no update record or snapshot is created and null is
      // returned.
      taskDataSource.saveTaskSuspending(task) ?: return null
    }

    Logger.i(
      withTopic(SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync"),
      "Saved task: ${newTask.toLogString()}"
    )
    createUpdateTask(newTask, action, taskScreenUrl, isDeleteUpdate)

    // Set after the update record is built, so the archive date is not part of that record.
    action?.nextStatus?.let { nextStatus ->
      // If action is online only
      action.isOnlineOnly.takeIf { it == true }?.let {
        task.archiveDate = Date()
      }
    }

    // Delete updates return here, before any snapshot is saved.
    if (isDeleteUpdate) {
      return newTask
    }

    // save snapshot
    taskSnapshotDataSource.saveSuspending(task)
    Logger.i(
      withTopic(SaveTaskDeltaUseCase::class.simpleName.orEmpty(), "task_sync"),
      "Saved taskSnapshot: ${newTask.toLogString()}"
    )

    return newTask
  }

  /**
   * Applies the single-task location capture to each task with the same action.
   */
  private fun setCaptureLocation(action: Action, tasks: List<Task>) {
    tasks.forEach { setCaptureLocation(action, it) }
  }

  companion object {
    private val TAG = SaveTaskDeltaUseCase::class.java.simpleName
  }
}
