/*
 * Uploads locally stored task updates to the web in batches and deletes each batch once the server
 * accepts it. executeUseCase reads all pending updates and holds back any still inside the undo
 * window. When the user has the assigned-task-screen permission, updates for WEB tasks the server
 * no longer lists are set aside as unassigned. uploadUpdateTasksModel then sorts the updates, cuts
 * a batch by the remote batch size, loads attachment data and puts tasks with missing attachment
 * data on hold. It removes duplicate form fields, sends the batch and calls itself for the rest.
 * getUpdateTaskModels relies on its callback running before findAll returns.
 */
package com.cynovio.holmes.domain.usecase.task.upload.v2

import com.cynovio.holmes.api.model.UpdateTaskAttachmentModel
import com.cynovio.holmes.api.model.UpdateTaskFormFieldModel
import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.api.model.toLogString
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.data.source.NotificationDataSource
import com.cynovio.holmes.data.source.PhotoDataSource
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.data.source.UpdateTaskModelDataSource
import com.cynovio.holmes.data.source.remote.web.TaskUploadRequest
import com.cynovio.holmes.domain.usecase.task.upload.TaskUploadUseCaseResponse
import com.cynovio.holmes.model.NotificationType
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.taskstub.domain.model.TaskStub
import kotlinx.coroutines.runBlocking
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 * UseCase to upload [UpdateTaskModel] to web in batches. The attachment data of the
 * [UpdateTaskModel] to be uploaded is loaded before the upload.
 *
 * Once the [UpdateTaskModel] are uploaded successfully, these [UpdateTaskModel] are deleted.
 * @see [TaskUploadException] for failed upload.
 */
class TaskUploadUseCase(
        private val updateTaskModelDataSource: UpdateTaskModelDataSource,
        private val taskDataSource: TaskDataSource,
        private val settingsDataSource: SettingsDataSource,
        private val remoteConfigDataSource: RemoteConfigDataSource,
        private val attachmentDataSource: AttachmentDataSource,
        private val photoDataSource: PhotoDataSource,
        private val taskScreenDataSource: TaskScreenDataSource,
        private val notificationDataSource: NotificationDataSource) :
        UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<TaskUploadUseCaseResponse>>() {

    /**
     * Keeps, in input order, only the updates whose timestamp plus undoTimeoutBufferInSeconds lies
     * strictly before the current time. For a timestamp of 10:00:00, a run at 10:00:04 leaves the
     * update out because 10:00:05 is not yet past, and a run at 10:00:06 keeps it. Nothing here
     * deletes the updates left out, so they stay pending for a later run.
     */
    private fun excludeTaskPendingUndo(allUpdateTasks: List<UpdateTaskModel>):
            List<UpdateTaskModel> {
        if (allUpdateTasks.isEmpty()) return emptyList()
        val updateTasksToUpload = mutableListOf<UpdateTaskModel>()

        for (it in allUpdateTasks) {
            val cal = Calendar.getInstance()
            cal.time = it.timestamp
            cal.add(Calendar.SECOND, undoTimeoutBufferInSeconds)

            val plus5SecondTimestamp = cal.time
            val now = Date()
            //upload models that are 5 seconds or older than timestamp
            if (plus5SecondTimestamp.before(now)) updateTasksToUpload.add(it)
        }

        return updateTasksToUpload
    }

    override fun executeUseCase() {
        val allUpdateTaskModels = getUpdateTaskModels()
        // Updates lacking both taskId and objectId are only logged; they stay in the list and are
        // uploaded like any other.
        val tasksWithNoObjectIdAndNoTaskId = allUpdateTaskModels.filter {
            it.taskId.isNullOrBlank() && it.objectId.isNullOrBlank()
        }
        if (tasksWithNoObjectIdAndNoTaskId.isNotEmpty()) {
            Logger.e(
                TAG,
                """Task with no object id and task id found [${
                tasksWithNoObjectIdAndNoTaskId.map {
                    it.taskNumber
                }.joinToString(",", transform = { taskNumber -> taskNumber.orEmpty() })
                }]"""
            )
        }

        val updateTaskModelsFilteredLog = excludeTaskPendingUndo(allUpdateTaskModels)
        // An empty result, whether nothing was stored or every update is still inside the undo
        // window, takes the else branch and ends in success.
        if (updateTaskModelsFilteredLog.isNotEmpty()) {
            // Only a true permission goes through checkUpdateTaskModelByStubs. False or a null
            // response uploads every filtered update directly with a fresh response. A lookup
            // failure is passed on as the plain exception, not wrapped in TaskUploadException.
            taskScreenDataSource.findAssignedTaskScreenPermission(
                object : LoadDataCallback<Boolean> {
                    override fun onSuccess(response: Boolean?) {
                        if (true == response) {
                            Logger.i(
                                TAG,
                                "Total number of pending task updates = ${updateTaskModelsFilteredLog.size}"
                            )
                            checkUpdateTaskModelByStubs(
                                updateTasksModel = updateTaskModelsFilteredLog
                            )
                        } else {
                            uploadUpdateTasksModel(
                                updateTasksModel = updateTaskModelsFilteredLog,
                                responseData = TaskUploadUseCaseResponse()
                            )
                        }
                    }

                    override fun onFailure(e: Exception) {
                        Logger.e(
                            TAG,
                            "Unable to retrieve user permission.",
                            e
                        )
                        useCaseCallback?.onFailure(e)
                    }
                })
            Logger.i(
                TAG,
                "Total number of pending task updates = ${updateTaskModelsFilteredLog.size}"
            )
        } else {
            Logger.i(TAG, "No pending task updates to upload")
            useCaseCallback?.onSuccess(UseCaseResponse(TaskUploadUseCaseResponse()))
        }
    }

    /**
     * Removes the uploaded updates from local storage after the server accepted them; a failed
     * delete is only logged and does not change the success the caller reports.
     */
    private fun deleteSyncedUpdateTaskModels(updateTasksModel: List<UpdateTaskModel>) {
        with(DurationCalculator(name = "DeleteSyncedUpdateTaskModels")) {
            start()
            updateTaskModelDataSource.delete(
                updateTaskModel = updateTasksModel,
                callback = object : LoadDataCallback<List<UpdateTaskModel>> {
                    override fun onSuccess(response: List<UpdateTaskModel>?) {
                        log((this::class.simpleName ?: "").withTopic("task_sync"))
                    }

                    override fun onFailure(e: Exception) {
                        log((this::class.simpleName ?: "").withTopic("task_sync"))
                        Logger.e(
                            TAG,
                            "Failed to delete synced task(s) ${updateTasksModel.toLogString()}.",
                            e
                        )
                    }
                }
            )
        }
    }

    /**
     * Returns the list that findAll's callback fills, so the result holds only what the callback
     * added before findAll returned. A null response or a failure yields an empty list, which
     * executeUseCase treats as nothing to upload.
     */
    private fun getUpdateTaskModels(): List<UpdateTaskModel> {
        with(DurationCalculator(name = "GetUpdateTasks")) {
            start()
            val updateTask = ArrayList<UpdateTaskModel>()
            updateTaskModelDataSource.findAll(object : LoadDataCallback<List<UpdateTaskModel>> {
                override fun onSuccess(response: List<UpdateTaskModel>?) {
                    log((this::class.simpleName ?: "").withTopic("task_sync"))
                    if (null != response) {
                        updateTask.addAll(response)
                    }
                }

                override fun onFailure(e: Exception) {
                    log((this::class.simpleName ?: "").withTopic("task_sync"))
                    Logger.e(TAG, "Unable to retrieve pending task updates.", e)
                }
            })
            return updateTask
        }
    }

    // Tasks with a non-deleted attachment that has no data are put on hold and left out.
    private fun cleanEmptyAttachment(updateTaskModels: List<UpdateTaskModel>):
            List<UpdateTaskModel> {
        // Collects the mobileTaskId of each task that has a non-deleted attachment without data,
        // one entry per such attachment.
        val removeTaskList = mutableListOf<Int?>()
        updateTaskModels.forEach {
            val allAttachments = (it.attachments ?: emptyList())
            // return@taskAttachment only leaves this attachment's lambda and acts like continue,
            // so the task's remaining attachments are still checked.
            allAttachments.forEach taskAttachment@{ model ->
                if (!model.isDeleted) {
                    if (model.data.isNullOrEmpty()) {
                        removeTaskList.add(it.mobileTaskId)
                        processTaskWithMissingAttachment(it)
                        return@taskAttachment
                    }
                }
            }
        }
        val validUpdateTaskModels = mutableListOf<UpdateTaskModel>()
        // Filtering is by mobileTaskId, so every update of an affected task is dropped, not only
        // the one with the empty attachment. For updates A and B of task 7 and C of task 9, an
        // empty attachment on A leaves only C. A listed null id drops every update whose
        // mobileTaskId is null.
        updateTaskModels.toMutableList().forEach {
            if (!removeTaskList.contains(it.mobileTaskId)) {
                validUpdateTaskModels.add(it)
            }
        }

        return validUpdateTaskModels
    }

    /**
     * Puts the local task on hold and restores its taskStatus to originalTaskStatus. It then
     * raises a TaskError notification and deletes the task's pending updates by mobileTaskId. A
     * null mobileTaskId or a task that is not found does nothing, and a lookup failure is only
     * logged.
     */
    private fun processTaskWithMissingAttachment(updateTaskModel: UpdateTaskModel) {
        if (null != updateTaskModel.mobileTaskId) {
            taskDataSource.findByTaskId(
                updateTaskModel.mobileTaskId!!,
                object : LoadDataCallback<Task> {
                    override fun onSuccess(task: Task?) {
                        if (null != task) {
                            task.syncStatus = Task.SyncStatus.OnHold
                            task.taskStatus = task.originalTaskStatus
                            updateNoCascade(task)
                            createNotification(
                                task = task,
                                updateTaskModel = updateTaskModel
                            )
                            purge(updateTaskModel)
                        }
                    }

                    override fun onFailure(e: Exception) {
                        Logger.e(
                            TAG,
                            "Error encountered while searching for task. $e"
                        )
                    }
                })
        }
    }

    /**
     * Creates a clickable TaskError notification that points at the screen found through the
     * update's screenUrl. A null task or screenUrl is logged as an error. A screen lookup that
     * returns null creates nothing and logs nothing.
     */
    private fun createNotification(
        task: Task?,
        updateTaskModel: UpdateTaskModel
    ) {
        val screenUrl = updateTaskModel.screenUrl
        if (null != task && null != screenUrl) {
            taskScreenDataSource.findByUrl(
                url = screenUrl,
                callback = object : LoadDataCallback<TaskScreen> {
                    override fun onSuccess(response: TaskScreen?) {
                        response?.let {
                            val notification = Notification()
                            notification.dateCreated = Date()
                            notification.message = "Error encountered in Task: ${task.taskNumber}"
                            notification.title = task.taskNumber
                            notification.referenceId = task.mobileTaskId.toString()
                            notification.type = NotificationType.TaskError
                            notification.isClickable = true
                            notification.screenId = it.id
                            notificationDataSource.createNotification(
                                notification = notification
                            )

                            Logger.d(
                                TAG,
                                "Successfully created notification for ${task.toLogString()}"
                            )
                        }
                    }
                    override fun onFailure(e: Exception) {
                        Logger.e(
                            TAG,
                            "Notification not created for $updateTaskModel." +
                                    " Failed to retrieve TaskScreen by URL : $screenUrl.",
                            e
                        )
                    }
                }
            )
        } else {
            Logger.e(
                TAG,
                "Cannot create notification with null task or TaskScreen"
            )
        }
    }

    /**
     * Asks the web which tasks are currently assigned and splits the updates. An update whose
     * objectId starts with WEB is uploaded only if a stub with that exact objectId exists;
     * otherwise it is recorded as unassigned and not sent. All other updates are uploaded. With
     * stubs WEB1 and WEB2 and updates WEB1, WEB3 and a null objectId, WEB1 and the null one go out
     * and WEB3 is unassigned.
     */
    private fun checkUpdateTaskModelByStubs(
        updateTasksModel: List<UpdateTaskModel>
    ) {
        Logger.d(TAG, "Checking with Web currently assigned task(s).")
        val findAllTaskStubsDuration = DurationCalculator(name = "FindAllTaskStubs")
        findAllTaskStubsDuration.start()
        taskDataSource.findAllTaskStubs(
            callback = object : LoadDataCallback<List<TaskStub>> {
                override fun onSuccess(taskStubs: List<TaskStub>?) {
                    findAllTaskStubsDuration.log((this::class.simpleName ?: "").withTopic("task_sync"))
                    val filterUnassignedDuration = DurationCalculator(name = "FilterUnassigned")
                    filterUnassignedDuration.start()
                    Logger.d(
                        (this::class.simpleName ?: "").withTopic("task_sync"),
                        "Received ${taskStubs.orEmpty().size} task stubs from web"
                    )
                    val taskStubsById = HashMap<String?, TaskStub>()
                    // A null stub list fails the whole run with hasMoreUpdates false. An empty
                    // list is accepted and marks every WEB update as unassigned.
                    if (null == taskStubs) {
                        useCaseCallback?.onFailure(
                            TaskUploadException(false, IllegalStateException("No task stubs received."))
                        )
                        return
                    }
                    taskStubs.forEach { taskStubsById[it.objectId] = it }
                    val updateTaskToUpload = mutableListOf<UpdateTaskModel>()
                    val responseToReturn = TaskUploadUseCaseResponse()
                    updateTasksModel.forEach {
                        if (it.objectId?.startsWith("WEB") == true) {
                            val taskStub = taskStubsById[it.objectId]
                            if (null == taskStub) {
                                responseToReturn.addUnAssignedTask(it)
                            } else {
                                updateTaskToUpload.add(it)
                            }
                        } else {
                            updateTaskToUpload.add(it)
                        }
                    }
                    filterUnassignedDuration.log((this::class.simpleName ?: "").withTopic("task_sync"))
                    Logger.d(
                        (this::class.simpleName ?: "").withTopic("task_sync"),
                        "${updateTaskToUpload.size} tasks to upload."
                    )
                    // Unassigned updates travel only in responseToReturn; they are neither
                    // uploaded nor deleted here.
                    uploadUpdateTasksModel(
                        updateTasksModel = updateTaskToUpload,
                        responseData = responseToReturn
                    )
                }
                override fun onFailure(e: Exception) {
                    findAllTaskStubsDuration.log((this::class.simpleName ?: "").withTopic("task_sync"))
                    Logger.e(
                        (this::class.simpleName ?: "").withTopic("task_sync"),
                        "Error while downloading task stubs.",
                        e
                    )
                    useCaseCallback?.onFailure(TaskUploadException(false, e))
                }
            }
        )
    }

    /**
     * Sends one batch and chains the rest. Updates are sorted by mobileTaskId, then timestamp, and
     * the first taskUploadBatchSize go out. The remainder goes to a recursive call once this
     * batch's outcome is known. With seven updates and a batch size of three, three are sent, four
     * remain and hasMoreUpdates is true.
     */
    private fun uploadUpdateTasksModel(
        updateTasksModel: List<UpdateTaskModel>,
        responseData: TaskUploadUseCaseResponse
    ) {
        // compareBy puts null keys first; sorting keeps each task's updates together and in time
        // order across batches.
        val updateTaskModels = updateTasksModel
            .sortedWith(compareBy<UpdateTaskModel>({ it.mobileTaskId }, { it.timestamp }))
        // take and drop throw IllegalArgumentException for a negative batch size; a batch size
        // larger than the list sends everything and leaves nothing remaining.
        val updateTaskModelsToSubmit = updateTaskModels
            .take(remoteConfigDataSource.taskUploadBatchSize)
        val updateTaskModelsRemaining = updateTaskModels
            .drop(remoteConfigDataSource.taskUploadBatchSize)
        responseData.hasMoreUpdates = updateTaskModelsRemaining.isNotEmpty()
        Logger.i(
            TAG,
            "No. of updateTaskModels to be submitted : ${updateTaskModelsToSubmit.size}."
        )

        // Runs before cleanEmptyAttachment, which judges each task attachment by its data, and
        // blocks this thread until every load has finished.
        getAttachmentsData(updateTaskModelsToSubmit)
        // The request is built from taskToUpload, so updates dropped for missing attachment data
        // are neither sent nor deleted or filtered by the handlers below.
        val taskToUpload = cleanEmptyAttachment(updateTaskModelsToSubmit)
        cleanDuplicateFormFields(taskToUpload)

        val taskUploadRequest = TaskUploadRequest.newInstanceWithUpdateTaskModel(taskToUpload)
        with(DurationCalculator(name = "UploadUpdateTask")) {
            start()
            updateTaskModelDataSource.uploadTask(
                request = taskUploadRequest,
                callback = object : LoadDataCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        log((this::class.simpleName ?: "").withTopic("task_sync"))
                        val responseToReturn = handleResult(
                            taskToUpload,
                            responseData
                        )

                        // The next batch starts before this batch's success is reported, so
                        // useCaseCallback receives one onSuccess per batch, each with its own
                        // response. If the callbacks run synchronously, later batches are reported
                        // before earlier ones.
                        if (updateTaskModelsRemaining.isNotEmpty()) {
                            uploadUpdateTasksModel(
                                updateTasksModel = updateTaskModelsRemaining,
                                responseData = TaskUploadUseCaseResponse()
                            )
                        }

                        useCaseCallback?.onSuccess(UseCaseResponse(responseToReturn))
                    }

                    override fun onFailure(e: Exception) {
                        Logger.i(TAG, "Task(s) failed to upload $taskToUpload")
                        log((this::class.simpleName ?: "").withTopic("task_sync"))
                        // Drops from the remainder every update of any task in the failed batch,
                        // so no later update of a task is sent while an earlier one is unsent. The
                        // failed updates themselves are not deleted.
                        var currentPendingTaskModels =
                            filterEventsForFailedTask(
                                updatedTaskModels = taskToUpload,
                                originalTaskModels = updateTaskModelsRemaining
                            )
                        // The failure is reported before the remaining updates are tried, and
                        // hasMoreUpdates tells the caller whether that continuation happens; a
                        // later batch can still report success.
                        useCaseCallback?.onFailure(
                            TaskUploadException(currentPendingTaskModels.isNotEmpty(), e)
                        )
                        if (currentPendingTaskModels.isNotEmpty()) {
                            uploadUpdateTasksModel(
                                updateTasksModel = currentPendingTaskModels,
                                responseData = TaskUploadUseCaseResponse()
                            )
                        }
                    }
                })
        }
    }

    /**
     * Replaces each model's fields with their distinct list, judged by equals and keeping first
     * occurrences in order. Fields a, b, a become a, b, with one removal logged. Null or empty
     * lists and lists without duplicates are left as they are.
     */
    private fun cleanDuplicateFormFields(updateTaskModels: List<UpdateTaskModel>) {
        Logger.d(TAG, "Cleaning duplicate fields from task")
        updateTaskModels.forEach {
            val model = it.fields
            if (model.isNullOrEmpty()) return@forEach

            val distinctFields = model.distinct()
            if (model.size == distinctFields.size) return@forEach

            val removed = model.size - distinctFields.size
            Logger.w(
                TAG,
                "Removed $removed duplicate field(s) for task ${it.toLogString()}. "
            )
            it.fields = distinctFields
        }
    }

    /**
     * Puts each update flagged isTaskOutgoing (null counts as not outgoing) up for archiving when
     * mobileHistoryRetentionDaysBeforePurge is above zero, or for purging otherwise. It then
     * deletes all the given updates locally and returns the same responseData object it received.
     */
    private fun handleResult(
        originalTaskModels: List<UpdateTaskModel>,
        responseData: TaskUploadUseCaseResponse
    ): TaskUploadUseCaseResponse {
        val taskWithOutgoingEvents = originalTaskModels
            .filter { it.isTaskOutgoing ?: false }

        taskWithOutgoingEvents.forEach {
            if (settingsDataSource.mobileHistoryRetentionDaysBeforePurge > 0) {
                responseData.addUpdateTaskModelForArchiving(it)
            } else {
                responseData.addUpdateTaskModelForPurging(it)
            }
        }

        deleteSyncedUpdateTaskModels(updateTasksModel = originalTaskModels)
        Logger.i(
            (TaskUploadUseCase::class.simpleName ?: "").withTopic("task_sync"),
            "Successfully synced task(s) ${originalTaskModels.toLogString()}"
        )
        Logger.i(
            (TaskUploadUseCase::class.simpleName ?: "").withTopic("task_sync"),
            "Task(s) for purging : ${responseData.updateTaskModelForPurging}. " +
                    "Task(s) for archiving : ${responseData.updateTaskModelForArchiving}. " +
                    "Unassigned task(s): ${responseData.updateTaskModelsUnassignedTasks}."
        )
        return responseData
    }

    /**
     * Returns the updates of originalTaskModels whose mobileTaskId appears nowhere in
     * updatedTaskModels. For a failed batch holding task 1 at t1 and t2, and a remainder of task 1
     * at t3 and task 2 at t1, only task 2's update is returned. A null id in the batch removes
     * every null-id update of the remainder.
     */
    private fun filterEventsForFailedTask(
        updatedTaskModels: List<UpdateTaskModel>,
        originalTaskModels: List<UpdateTaskModel>
    ): List<UpdateTaskModel> {
        val failedFilterById = updatedTaskModels.map { it.mobileTaskId }
        return originalTaskModels.filter { !failedFilterById.contains(it.mobileTaskId) }
    }

    // Loads the data of every attachment of the given tasks, blocking until each one is done.
    private fun getAttachmentsData(updateTaskModels: List<UpdateTaskModel>) {
        with(DurationCalculator(name = "GetAttachmentsData")) {
            start()

            // Task and remark attachments are gathered whatever their isDeleted flag, while form
            // field attachments below are loaded only when not deleted.
            val allAttachments = mutableListOf<UpdateTaskAttachmentModel>()
            updateTaskModels.forEach {
                val attachmentsByTask = mutableListOf<UpdateTaskAttachmentModel>()
                val attachments = it.attachments
                if (null != attachments) {
                    attachmentsByTask.addAll(attachments)
                }

                // A null remarks list adds nothing, and mapNotNull skips remarks without an
                // attachment.
                it.remarks
                    .let { updateTaskRemarkModels ->
                        val remarkAttachments = updateTaskRemarkModels
                            ?.mapNotNull { updateTaskRemarkModel ->
                                updateTaskRemarkModel.attachment
                            }
                        if (remarkAttachments != null) {
                            attachmentsByTask.addAll(remarkAttachments)
                        }
                    }
                allAttachments.addAll(attachmentsByTask)
            }

            // Each load runs in its own runBlocking, so attachments load one after another on the
            // calling thread.
            allAttachments.forEach { attachment ->
                runBlocking {
                    attachment.downloadViaWebData(
                        attachmentDataSource,
                        photoDataSource
                    )
                }
            }

            val allFormFields = mutableListOf<UpdateTaskFormFieldModel>()
            updateTaskModels.forEach {
                allFormFields.addAll(it.fields.orEmpty())
            }
            allFormFields.forEach { field ->
                val attachment = field.attachment
                if (null != attachment &&
                    !attachment.isDeleted
                ) {
                    runBlocking {
                        field.downloadViaWebData(attachment, attachmentDataSource)
                    }
                }
            }

            log((TaskUploadUseCase::class.simpleName ?: "").withTopic("task_sync"))
        }
    }

    private fun purge(updateTaskModel: UpdateTaskModel) {
        updateTaskModelDataSource.deleteByTaskMobileId(
            mobileTaskId = updateTaskModel.mobileTaskId,
            callback = object : LoadDataCallback<Int> {
                override fun onSuccess(response: Int?) {
                    Logger.d(TAG, "Purged ${updateTaskModel.toLogString()}")
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Failed to purge ${updateTaskModel.toLogString()}", e)
                }
            }
        )
    }

    /**
     * Saves the task through updateNoRecurse; the outcome is only logged, so callers never learn
     * of a failure.
     */
    private fun updateNoCascade(task: Task) {
        taskDataSource.updateNoRecurse(task, object : LoadDataCallback<Task> {
            override fun onSuccess(response: Task?) {
                Logger.d(TAG, "Updated ${task.toLogString()}")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Failed to update ${task.toLogString()}", e)
            }
        })
    }

    companion object {
        private val TAG = TaskUploadUseCase::class.java.simpleName
        /**
         * Seconds an update must age past its timestamp before excludeTaskPendingUndo lets it be
         * uploaded.
         */
        private const val undoTimeoutBufferInSeconds = 5
    }
}

const val TAG_UPLOAD_TASK_REQUEST_DURATION = "UploadTaskRequest"
