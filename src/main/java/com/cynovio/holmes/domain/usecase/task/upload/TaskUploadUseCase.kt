package com.cynovio.holmes.domain.usecase.task.upload

import android.net.Uri
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.commons.util.orZero
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.data.source.FieldDataSource
import com.cynovio.holmes.data.source.FileDataSource
import com.cynovio.holmes.data.source.NotificationDataSource
import com.cynovio.holmes.data.source.PhotoDataSource
import com.cynovio.holmes.data.source.RemarkDataSource
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.data.source.remote.web.TaskUploadRequest
import com.cynovio.holmes.domain.usecase.task.TaskArchiveHelper
import com.cynovio.holmes.domain.usecase.task.download.TaskDownloadUseCase
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.NotificationType
import com.cynovio.holmes.model.TaskActionUpdateResult
import com.cynovio.holmes.model.TaskUpdateResult
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.model.repo.Photo
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.Task.SyncStatus
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.taskstub.domain.model.TaskStub
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 * Use case with no payload, started by executeUseCase, which reports its outcome to the inherited
 * useCaseCallback. Each data source is injected, so all persistence and network work goes through
 * those interfaces. The response type gathers the updates to purge, archive, flag as forbidden,
 * fail or mark unassigned.
 */
class TaskUploadUseCase (
    private val photoDataSource: PhotoDataSource,
    private val remarkDataSource: RemarkDataSource,
    private val fieldDataSource: FieldDataSource,
    private val attachmentDataSource: AttachmentDataSource,
    private val taskDataSource: TaskDataSource,
    private val taskActionUpdateDetailDataSource: TaskActionUpdateDetailDataSource,
    private val notificationDataSource: NotificationDataSource,
    private val taskScreenDataSource: TaskScreenDataSource,
    private val settingsDataSource: SettingsDataSource,
    private val remoteConfigDataSource: RemoteConfigDataSource,
    private val sessionLocalDataSource: SessionValuesDataSource,
    private val fileDataSource: FileDataSource
) : UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<TaskUploadUseCaseResponse>>() {

    /**
     * Used only when history retention days are above zero, to archive lingering tasks instead of
     * deleting them.
     */
    private val taskArchiveHelper: TaskArchiveHelper = TaskArchiveHelper()
    /**
     * Read once at construction. It is true when the session's app-compat flags have the
     * attachment-submission bit set: flags 0b0110 with a bit of 0b0010 give 0b0010, which is
     * non-zero. When true, new attachments are sent keyed by file name and cleaned up after the
     * upload. When false, files and signature photos are sent in the separate lists of
     * RequestTaskAttachment.
     */
    private val isAttachmentSubmissionImplemented: Boolean =
        (sessionLocalDataSource.appCompatFlags and AppCompatFlags.AttachmentSubmission.flag) != 0

    /**
     * Pruning runs before the queue is read, so the orphan check sees the queue before this run
     * changes it. The queue is then passed to the permission lookup, whose callback chooses
     * between the stub check and a direct upload. An empty queue ends the run with an empty
     * success response.
     */
    override fun executeUseCase() {
        deleteSyncedTask()
        // Holds the queued updates only if the data source calls back before find returns. A
        // failed query yields an empty list and therefore an empty success response.
        val taskForSending = getTaskActionUpdateDetails()

        if (taskForSending.isNotEmpty()) {
            taskScreenDataSource.findAssignedTaskScreenPermission(
                object : LoadDataCallback<Boolean> {
                    override fun onFailure(e: Exception) {
                        // Logged under the download use case's tag, not this class's TAG.
                        Logger.e(TaskDownloadUseCase.TAG, "Unable to retrieve user permission.", e)
                        useCaseCallback?.onFailure(e)
                    }

                    override fun onSuccess(hasPermission: Boolean?) {
                        // Null is treated like false, so an unknown permission uploads every
                        // queued update without checking assignment.
                        if (hasPermission == true) {
                            checkTaskActionUpdateDetailByStubs(taskForSending)
                        } else {
                            val response = TaskUploadUseCaseResponse()
                            uploadTask(taskForSending, response)
                        }
                    }
                })
            // Runs after the permission lookup has been started, and after its callback if that
            // callback runs synchronously.
            Logger.i(TAG, "Total number of pending task updates = ${taskForSending.size}")
        } else {
            Logger.i(TAG, "No pending task updates to upload")
            useCaseCallback?.onSuccess(UseCaseResponse(TaskUploadUseCaseResponse()))
        }
    }

    /**
     * Fetches tasks through findAllTasksForSync(true) and keeps only those with no server id that
     * are not archived. A failed query is only logged, and the upload continues.
     */
    private fun deleteSyncedTask() {
        taskDataSource.findAllTasksForSync(true, object : LoadDataCallback<List<Task>> {
            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error while querying pending task.", e)
            }

            override fun onSuccess(pendingTasks: List<Task>?) {
                if (!pendingTasks.isNullOrEmpty()) {
                    // A task with id null and isArchive false qualifies; a task with an id, or one
                    // already archived, does not.
                    val orphanedTasks = pendingTasks.filter { task -> task.id == null && !task.isArchive }
                    if (orphanedTasks.isNotEmpty()) {
                        deleteSyncedTask(orphanedTasks)
                    }
                }
            }
        })
    }

    /**
     * Loads the whole update queue so that tasks still referenced by a queued update are spared.
     * If the queue read is empty or fails, processing stops here and nothing is pruned.
     */
    private fun deleteSyncedTask(pendingTasks: List<Task>) {
        taskActionUpdateDetailDataSource.find(object : LoadDataCallback<List<TaskActionUpdateDetail>> {
            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Cannot proceed with deletion of orphaned task. Error occurred while querying all pending TaskActionUpdateDetails.", e)
            }

            override fun onSuccess(taskActionUpdateDetails: List<TaskActionUpdateDetail>?) {
                if (!taskActionUpdateDetails.isNullOrEmpty()) {
                    checkForOrphansToDelete(taskActionUpdateDetails, pendingTasks)
                }
            }
        })
    }

    /**
     * Either compares the tasks against the queue or treats every task passed in as lingering. For
     * lingering tasks, a retention above zero days archives each task one by one; zero or less
     * deletes them all in one call.
     */
    private fun checkForOrphansToDelete(taskActionUpdateDetails: List<TaskActionUpdateDetail?>?,
                                        pendingTasks: List<Task>) {
        if (!taskActionUpdateDetails.isNullOrEmpty()) {
            deleteSyncedTask(pendingTasks, taskActionUpdateDetails)
        } else {
            val historyRetentionDays = settingsDataSource.mobileHistoryRetentionDaysBeforePurge

            if (historyRetentionDays > 0) {
                Logger.w(TAG, "Archiving lingering synched tasks. Count: ${pendingTasks.size}")
                // An exception from one archive call stops the remaining tasks from being
                // archived. It is logged, not rethrown.
                try {
                    pendingTasks.forEach { task -> taskArchiveHelper.archive(task) }
                    Logger.i(TAG, "Successfully archived orphaned task. Size: ${pendingTasks.size}")
                } catch (e: Exception) {
                    Logger.e(TAG, "Error while archiving orphaned task.", e)
                }
            } else {
                Logger.w(TAG, "Deleting lingering synched tasks. Count: ${pendingTasks.size}")
                taskDataSource.delete(pendingTasks, DeleteOrphanedTaskCallback())
            }
        }
    }

    /**
     * Keeps tasks whose mobileTaskId matches no queued update's task. For example, tasks with
     * mobileTaskId 1, 2 and 3 against updates for task 2 leave 1 and 3 to be archived or deleted.
     * Nothing happens when every task is still queued.
     */
    private fun deleteSyncedTask(pendingTasks: List<Task>, taskActionUpdateDetails: List<TaskActionUpdateDetail?>?) {
        val pendingDeleteTasks = pendingTasks.filter { task ->
            !(taskActionUpdateDetails!!.any { taskActionUpdateDetail -> task.mobileTaskId == taskActionUpdateDetail?.task?.mobileTaskId })
        }
        if (!pendingDeleteTasks.isNullOrEmpty()) {
            val historyRetentionDays = settingsDataSource.mobileHistoryRetentionDaysBeforePurge

            if (historyRetentionDays > 0) {
                try {
                    Logger.w(TAG, "Archiving lingering synched tasks. Count: ${pendingDeleteTasks.size}")
                    pendingDeleteTasks.forEach { task -> taskArchiveHelper.archive(task) }
                    Logger.i(TAG, "Successfully archived orphaned task. Size: ${pendingDeleteTasks.size}")
                } catch (e: Exception) {
                    Logger.e(TAG, "Error while archiving orphaned task.", e)
                }
            } else {
                Logger.w(TAG, "Deleting lingering synched tasks. Count: ${pendingDeleteTasks.size}")
                taskDataSource.delete(pendingDeleteTasks, DeleteOrphanedTaskCallback())
            }
        }
    }

    /**
     * Shared callback for bulk deletes of lingering tasks. It only logs the outcome and does not
     * report to the use-case callback.
     */
    class DeleteOrphanedTaskCallback : LoadDataCallback<List<Task>> {

        override fun onSuccess(taskList: List<Task>?) {
            Logger.i(TAG, "Successfully deleted orphaned task. Size: ${taskList?.size}")
        }

        override fun onFailure(e: Exception) {
            Logger.e(TAG, "Error while deleting orphaned task.", e)
        }
    }

    /**
     * Collects the queue through find(true, false, ...), whose callback appends to a local list.
     * The list is returned as it stands when find returns; a failure or a null result leaves it
     * empty.
     */
    private fun getTaskActionUpdateDetails(): List<TaskActionUpdateDetail> {
        val taskActionUpdateDetails = mutableListOf<TaskActionUpdateDetail>()

        taskActionUpdateDetailDataSource.find(true, false,
            object : LoadDataCallback<List<TaskActionUpdateDetail>> {
                override fun onSuccess(result: List<TaskActionUpdateDetail>?) {
                    result?.let { taskActionUpdateDetails.addAll(it) }
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error while querying pending task action update details.", e)
                }
            })

        return taskActionUpdateDetails
    }

    /**
     * Fetches the task stubs currently assigned on the web and splits the queued updates by them.
     * Updates without a taskId are always kept, and updates whose taskId has a stub are kept. Any
     * other update is recorded as unassigned in the response and left out. For example, updates
     * for taskId null, 7 and 9 with a stub only for 7 upload the first two and mark the one for 9
     * unassigned.
     */
    private fun checkTaskActionUpdateDetailByStubs(taskActionUpdateDetails: List<TaskActionUpdateDetail>) {
        Logger.d(TAG, "Checking with Web currently assigned task(s).")
        taskDataSource.findAllTaskStubs(
            object : LoadDataCallback<List<TaskStub>> {
                override fun onSuccess(result: List<TaskStub>?) {
                    // Throws if any stub in the list is null; no list is reported as a failure.
                    if (result == null) {
                        useCaseCallback?.onFailure(Exception("Error while downloading task stubs."))
                        return
                    }
                    // Stubs are keyed by id for lookup; a later stub with the same id replaces an
                    // earlier one.
                    val stubs = result.associateBy { it!!.id }
                    val uploadTaskActionUpdateDetails = mutableListOf<TaskActionUpdateDetail>()
                    // This response carries the unassigned updates into uploadTask, so they appear
                    // in the final result.
                    val taskUploadUseCase = TaskUploadUseCaseResponse()

                    for (taskActionUpdateDetail in taskActionUpdateDetails) {
                        with(taskActionUpdateDetail) {
                            if (taskId == null) {
                                uploadTaskActionUpdateDetails.add(this)
                            } else {
                                if (stubs[taskId] == null) {
                                    taskUploadUseCase.addUnAssignedTask(this)
                                } else {
                                    uploadTaskActionUpdateDetails.add(this)
                                }
                            }
                        }
                    }

                    // When every update is unassigned, nothing is sent and a response holding only
                    // unassigned entries is reported.
                    if (uploadTaskActionUpdateDetails.isNotEmpty()) {
                        uploadTask(uploadTaskActionUpdateDetails, taskUploadUseCase)
                    } else {
                        useCaseCallback?.onSuccess(UseCaseResponse(taskUploadUseCase))
                    }

                }

                override fun onFailure(e: Exception) {
                    useCaseCallback?.onFailure(Exception("Error while downloading task stubs.", e))
                }
            })
    }

    /**
     * Sends one batch: the queue sorted by mobileId and cut to the remote batch size. For example,
     * 25 updates with a batch size of 10 send the first 10 in mobileId order and leave the other
     * 15 queued for a later run. The batch is marked pending before prepareRequest, so updates
     * that prepareRequest removes are marked too; they are purged there.
     */
    private fun uploadTask(taskActionUpdateDetails: List<TaskActionUpdateDetail>, responseData: TaskUploadUseCaseResponse? = null) {
        var taskToUpload: List<TaskActionUpdateDetail> = taskActionUpdateDetails.sortedBy { it.mobileId }

        if (taskToUpload.size > remoteConfigDataSource.taskUploadBatchSize) {
            taskToUpload = taskToUpload.subList(0, remoteConfigDataSource.taskUploadBatchSize)
            Logger.i(TAG, "Uploading ${remoteConfigDataSource.taskUploadBatchSize}/${taskActionUpdateDetails.size} task.")
        }
        // Sets isPending and sync status Started. Through setPendingFlag, this also posts a
        // success response to the use-case callback before any network call.
        setPendingFlag(taskToUpload, true)

        // To prevent the further process of empty Mobile attachment
        // Also filter out HOLD pending task
        val request = prepareRequest(taskToUpload)
        // Collected from the prepared request only, so held tasks contribute no files.
        val attachments = getAllAttachment(request)

        // When prepareRequest removes every update, no request is sent and no further callback is
        // made here.
        if (request.isNotEmpty()) {
            Logger.i(TAG, "No. of taskActionUpdateDetails to be submitted : ${request.size}. " +
                "No. of photo from Forms Or Remarks : ${attachments.photoFields.size}. " +
                "No. of e-signature : ${attachments.eSignatures.size}. " +
                "No. of attachments from task ${attachments.taskAttachments.size}")

            val taskUpload: TaskUploadRequest = TaskUploadRequest.newInstanceWithUpdateDetails(request, attachments)
            taskDataSource.uploadTask(taskUpload, object : LoadDataCallback<List<TaskActionUpdateResult>> {
                override fun onSuccess(results: List<TaskActionUpdateResult>?) {
                    // An empty or missing result list is only logged; no callback is made and the
                    // batch keeps its pending flag.
                    if (results.isNullOrEmpty()) {
                        Logger.e(TAG, "Web returned an empty response.")
                    } else {
                        if (isAttachmentSubmissionImplemented) {
                            // Attachment cleanup runs before the results are handled and works on
                            // the same attachment objects gathered for this request.
                            handleAttachmentResult(attachments.taskAttachmentMap)
                        }

                        val uploadResponse = handleResult(request, results, responseData)
                        useCaseCallback?.onSuccess(UseCaseResponse(uploadResponse))
                    }
                }

                override fun onFailure(error: Exception) {
                    // Cleanup runs on failure too, so any attachment in the map that already holds
                    // an id still has its local photo and file removed.
                    if (isAttachmentSubmissionImplemented) {
                        handleAttachmentResult(attachments.taskAttachmentMap)
                    }

                    // Returns the batch to not pending with status Ready. This call posts a
                    // success response before onFailure is delivered.
                    setPendingFlag(request, false)
                    useCaseCallback?.onFailure(error)
                }
            })
        }
    }

    /**
     * Walks the sent updates and applies the matching result to each, adding entries to the
     * response passed in or to a new one. Updates with no result for their correlationId are not
     * touched and keep their pending flag. This includes updates whose result lacked a task.
     */
    private fun handleResult(taskActionUpdateDetails: List<TaskActionUpdateDetail>?,
                             taskActionUpdateResults: List<TaskActionUpdateResult>, responseData: TaskUploadUseCaseResponse? = null): TaskUploadUseCaseResponse {

        val handledResponse = responseData ?: TaskUploadUseCaseResponse()

        val pair = createLookupMap(taskActionUpdateResults)
        val lookupMap = pair.first
        val shouldLogData = pair.second

        for (detail in taskActionUpdateDetails!!) {
            lookupMap[detail.correlationId]
                ?.let { result ->
                    val updatedTask = result.updatedTask
                    val task = detail.task

                    // Success and Duplicate take the same path and differ only in the log line.
                    if (TaskUpdateResult.Success.intValue == result.result || TaskUpdateResult.Duplicate.intValue == result.result) {
                        if (TaskUpdateResult.Success.intValue == result.result) {
                            Logger.i(TAG, "Successfully applied action ${result.action} to task $detail")
                        } else {
                            Logger.i(TAG, "Successfully applied action ${result.action} to task $detail. Task sent is a duplicate.")
                        }

                        updateNotificationStatus(detail)
                        // Archiving needs an online update, both task objects and a retention
                        // above zero days; otherwise the update is listed for purging. This branch
                        // only fills the lists; no purge happens here.
                        if (detail.isOnline && updatedTask != null && task != null &&
                            settingsDataSource.mobileHistoryRetentionDaysBeforePurge > 0) {

                            updateLocalTask(task, updatedTask)
                            handledResponse.addTaskActionUpdatesForArchiving(detail)
                        } else {
                            handledResponse.addActionUpdateDetailsForPurging(detail)
                        }
                    } else if (TaskUpdateResult.Forbidden.intValue == result.result) {
                        // For a Forbidden result, the task, when present, gets the field errors,
                        // goes OnHold and raises a notification. The queued update is purged
                        // either way and listed as forbidden, so later runs do not send it again.
                        Logger.w(TAG, "Failed to apply action ${result.action} to task $detail due to " +
                                "TaskUpdateResult is ${TaskUpdateResult.findByValue(result.result)}. " +
                                "Task was already updated or no appropriate action for given status")
                        if (task != null) {
                            if (result.formFieldResult != null && result.formFieldResult!!.isNotEmpty()) {
                                for (fieldResult in result.formFieldResult!!) {
                                    Logger.e(TAG, "Error encountered in Form Field : Label: ${fieldResult.fieldLabel} TemplateFieldId: ${fieldResult.templateFieldId}. ${fieldResult.errorMessage}")
                                }
                            }
                            addUpdateResultsToTask(task, result)
                            task.syncStatus = SyncStatus.OnHold
                            updateNoCascade(task)
                            createNotification(detail)
                        }
                        purge(detail)
                        handledResponse.addForbiddenTaskActionUpdates(detail)
                    } else {
                        // Any other result returns the update to not pending, so a later run sends
                        // it again, and lists it as failed.
                        Logger.e(TAG, "Failed to apply action ${result.action} to task $detail " +
                                "due to TaskUpdateResult is ${TaskUpdateResult.findByValue(result.result)}. " +
                                "See web logs for details")

                        setPendingFlag(detail, false)
                        handledResponse.addFailedTask(detail)
                    }
                }
        }

        // The request JSON is logged when a result lacked its task or any update failed. The whole
        // batch is serialized, not only the failed updates.
        if (shouldLogData || handledResponse.failedTaskActionUpdates.isNotEmpty()) {
            val typeToken = object : TypeToken<List<TaskActionUpdateDetail?>?>() {}
            val requestJson = GsonUtil.toJson(taskActionUpdateDetails, typeToken.type)
            Logger.e(TAG, "Failed to upload task. Request (JSON): $requestJson")
        }

        // The purge count here includes only online updates; the archive, failed and unassigned
        // counts include every entry.
        Logger.i(TAG, "Task(s) for purging (${handledResponse.taskActionUpdateDetailsForPurging.filter { it.isOnline }.size}) : ${handledResponse.taskActionUpdateDetailsForPurging.filter { it.isOnline }}. \n" +
            "Task(s) for archiving (${handledResponse.taskActionUpdatesForArchiving.size}) : ${handledResponse.taskActionUpdatesForArchiving}. \n" +
            "Failed task(s) (${handledResponse.failedTaskActionUpdates.size}) : ${handledResponse.failedTaskActionUpdates}. \n" +
            "Unassigned task(s) (${handledResponse.taskActionUpdateDetailsUnassignedTasks.size}) : ${handledResponse.taskActionUpdateDetailsUnassignedTasks}.")

        return handledResponse
    }

    /**
     * Indexes results by correlationId and returns the map with a flag that is true if any result
     * lacked its updated task. Such results are left out of the map, as are results without a
     * correlationId. A repeated correlationId keeps the last result.
     */
    private fun createLookupMap(taskActionUpdateResults: List<TaskActionUpdateResult>): Pair<Map<String, TaskActionUpdateResult>, Boolean> {
        var shouldLogData = false
        val lookupMap = mutableMapOf<String, TaskActionUpdateResult>()
        for (result in taskActionUpdateResults) {
            if (result.updatedTask == null) {
                shouldLogData = true
                Logger.e(TAG, "Data error. Task action update result has missing task. " +
                        "See web logs for details. Response: $result")
            } else if (result.correlationId != null) {
                lookupMap[result.correlationId!!] = result
            } else {
                Logger.e(TAG, "Returned task result for ${result.updatedTask?.toLogString()} has missing correlation id")
            }
        }
        return Pair(lookupMap, shouldLogData)
    }

    /**
     * Builds one RequestTaskAttachment for the whole batch from each task's own attachments, then
     * its form field attachments, then its remark attachments. Order matters when keys repeat,
     * because the map keeps the first attachment stored under a file name.
     */
    private fun getAllAttachment(taskActionUpdateDetails: List<TaskActionUpdateDetail>): RequestTaskAttachment {
        return RequestTaskAttachment().apply {
            with(taskActionUpdateDetails) {
                this@with.forEach {
                    val task = it.task
                    // Replaces the attachment list with a new list from toMutableList, so later
                    // changes to that list do not reach the previous collection.
                    task?.attachments = task?.attachments?.toMutableList()

                    getMobileAttachments(task, this@apply)
                    getField(task, this@apply)
                    getRemarksAttachment(task, this@apply)
                    it.task = task
                }
            }
        }
    }

    /**
     * Only attachments with a mobile file name are sent. With attachment submission on, those
     * without a server id go into the map keyed by fileName, which must then be non-null. All
     * others go into the plain list, including those that already hold an id.
     */
    private fun getMobileAttachments(task: Task?, requestTaskAttachment: RequestTaskAttachment) {
        if (task?.attachments == null) return

        task.attachments!!.forEach { taskAttachment ->
            if (taskAttachment.mobileFileName.isNullOrEmpty().not()) {
                if (isAttachmentSubmissionImplemented && taskAttachment.id == null) {
                    requestTaskAttachment.addToAllAttachments(taskAttachment.fileName!!, taskAttachment)
                } else {
                    requestTaskAttachment.addTaskAttachment(taskAttachment)
                }
            }
        }
    }

    /**
     * Gathers attachments without a server id from photo and signature fields, iterating over a
     * copy of the forms list. A signature photo is found by parsing the field's mobile value as an
     * Int, which throws for a non-numeric value. Photo fields need an existing local file and a
     * file name.
     */
    private fun getField(task: Task?, processedPhotoFileName: RequestTaskAttachment) {
        if (task?.forms == null) return

        for (form in ArrayList(task.forms!!)) {
            val formFields = form.fields ?: listOf()

            for (field in formFields) {
                val fieldAttachment = field.attachment

                if (fieldAttachment != null && fieldAttachment.id == null) {
                    // a signature field holds the id of its photo in the mobile value
                    if (FieldType.ESIGNATURE.intValue == field.type) {
                        val signatureValue: String? = field.mobileValue?.trim()

                        if (!signatureValue.isNullOrEmpty()) {
                            photoDataSource.getPhoto(signatureValue.toInt())?.let {
                                val filePath = fieldAttachment.mobileFileName

                                // Under attachment submission the photo is attached so that
                                // handleAttachmentResult can later delete its row. The map key
                                // here is the mobile file name, not fileName as in the other
                                // places.
                                if (isAttachmentSubmissionImplemented && filePath != null) {
                                    fieldAttachment.photo = it
                                    processedPhotoFileName.addToAllAttachments(filePath, fieldAttachment)
                                } else {
                                    // Otherwise the photo takes the attachment's file name and is
                                    // sent in the signature list.
                                    it.fileName = fieldAttachment.fileName
                                    processedPhotoFileName.addSignature(it)
                                }
                            }
                        }
                    } else if (FieldType.PHOTO.intValue == field.type) {
                        fieldAttachment.let {
                            val filePath: String? = it.mobileFileName
                            val fileName: String? = it.fileName
                            if (filePath == null) {
                                Logger.w(TAG, "Image full path for field ${field.label} of task: ${task.toLogString()} no longer exists or filename is null.")
                            } else {
                                // The mobile file name is a URI; its path part names the local
                                // file.
                                val uri = Uri.parse(filePath)
                                val file: File? = if (uri.path != null) File(uri.path!!) else null

                                if (file?.exists() == true && fileName != null) {
                                    // With submission on, the attachment is keyed by fileName;
                                    // otherwise the file itself is sent in the photo list.
                                    if (isAttachmentSubmissionImplemented) {
                                        processedPhotoFileName.addToAllAttachments(fileName, fieldAttachment)
                                    } else {
                                        processedPhotoFileName.addFile(file)
                                    }
                                } else {
                                    Logger.w(TAG, "File :$filePath of task: ${task.toLogString()} no longer exists or filename is null.")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds each remark attachment that has a mobile file name. With submission on and no server
     * id, it goes into the map by fileName. Otherwise the file at the URI path is added to the
     * photo list without checking that it exists.
     */
    private fun getRemarksAttachment(task: Task?, processedPhotoFileName: RequestTaskAttachment) {
        if (task?.remarks == null) return

        task.remarks!!.forEach { remark ->
            val remarkAttachment = remark.attachment

            if (remarkAttachment != null && !remarkAttachment.mobileFileName.isNullOrEmpty()) {
                val uri = Uri.parse(remarkAttachment.mobileFileName)
                if (isAttachmentSubmissionImplemented && remarkAttachment.id == null) {
                    processedPhotoFileName.addToAllAttachments(remarkAttachment.fileName!!, remarkAttachment)
                } else {
                    processedPhotoFileName.addFile(File(uri.path))
                }
            }
        }
    }

    /**
     * Runs four steps in this order. Holding and removing updates with missing files comes first,
     * so later steps only touch tasks that will be sent. Then ref-data options are cleared, form
     * collections are loaded and dispatch dates are reset, all in place. The returned list may be
     * shorter than the input.
     */
    private fun prepareRequest(taskActionUpdateDetails: List<TaskActionUpdateDetail>): List<TaskActionUpdateDetail> {
        val cleanEmptyMobileAttachment: List<TaskActionUpdateDetail> = cleanEmptyAttachment(taskActionUpdateDetails)
        clearOptionsForRefDataFields(cleanEmptyMobileAttachment)
        inflateWebCollections(cleanEmptyMobileAttachment)
        setTaskDispatchTimeToZeroHours(cleanEmptyMobileAttachment)
        return cleanEmptyMobileAttachment
    }

    /**
     * Accumulator for one request. It holds files and signature photos for the plain path, a list
     * of task attachments that skip the map, and a map keyed by file name for new attachments sent
     * under submission.
     */
    class RequestTaskAttachment {
        val photoFields = mutableListOf<File>()
        val eSignatures = mutableListOf<Photo>()
        val taskAttachmentMap: HashMap<String, TaskAttachment> = HashMap()
        val taskAttachments: MutableList<TaskAttachment> = mutableListOf()

        fun addFile(file: File) {
            photoFields.add(file)
        }

        fun addSignature(photo: Photo) {
            eSignatures.add(photo)
        }

        fun addTaskAttachment(attachment: TaskAttachment) {
            taskAttachments.add(attachment)
        }

        /**
         * The first attachment stored under a key wins. A later one under the same key is ignored,
         * so it is neither sent through the map nor cleaned up afterwards.
         */
        fun addToAllAttachments(fileName: String, attachment: TaskAttachment) {
            if (!taskAttachmentMap.containsKey(fileName)) {
                taskAttachmentMap[fileName] = attachment
            }
        }
    }

    /**
     * Deletes the local photos and files of uploaded attachments,
     * clears the mobile file names of uploaded attachments and saves all of them.
     *
     * @param mapTaskAttachment attachments keyed by file name.
     */
    private fun handleAttachmentResult(mapTaskAttachment: HashMap<String, TaskAttachment>) {
        // Only attachments that now have a server id have their local photo rows and files
        // deleted. Only those have their mobile file name cleared; every attachment in the map
        // is saved.
        if (mapTaskAttachment.isEmpty()) return

        // Photo ids come only from attachments that carry a Photo, which getField sets for
        // signature fields under submission.
        val idList = mutableListOf<Int>()
        val filePaths = mutableListOf<String>()
        mapTaskAttachment.forEach { (_, taskAttachment) ->
            // Files with Id is already successfully uploaded
            taskAttachment.id?.let {
                val photoId: Int? = taskAttachment.photo?.id
                if (photoId != null) {
                    idList.add(photoId)
                }
                val mobileFileName = taskAttachment.mobileFileName
                if (!mobileFileName.isNullOrEmpty()) {
                    filePaths.add(mobileFileName)
                }
            }
        }

        // Both deletions run without waiting for their outcome. Failures are only logged and do
        // not stop the save below.
        if (idList.isNotEmpty()) photoDataSource.deletePhoto(idList, object : LoadDataCallback<Void> {
            override fun onSuccess(result: Void?) {}

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error while deleting uploaded photos.", e)
            }
        })
        if (filePaths.isNotEmpty()) fileDataSource.delete(filePaths, object : LoadDataCallback<List<String>> {
            override fun onSuccess(result: List<String>?) {}

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error while deleting uploaded files.", e)
            }
        })

        // Changes the attachment objects held in the map in place, then saves the whole list in
        // one call.
        val attachmentsToBeUpdated = mapTaskAttachment.values.toList().apply { forEach { if (it.id != null) it.mobileFileName = null } }
        attachmentDataSource.saveAttachment(attachmentsToBeUpdated, object : LoadDataCallback<List<TaskAttachment>> {
            override fun onSuccess(result: List<TaskAttachment>?) {}

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error while saving attachments.", e)
            }
        })
    }

    /**
     * Puts tasks with missing or empty attachment files on hold and leaves them out of the upload.
     */
    private fun cleanEmptyAttachment(taskActionUpdateDetails: List<TaskActionUpdateDetail>): List<TaskActionUpdateDetail> {
        // Holds the mobileId values of updates whose tasks were put on hold.
        val correlationIdsToFilter = mutableListOf<Int>()

        taskActionUpdateDetails.forEach {
            // Updates without a task are never held and pass through.
            it.task?.let { task ->
                val emptyMobileAttachments: List<TaskAttachment>? = getEmptyMobileAttachments(task)
                val fieldsWithEmptyAttachment: List<TaskAttachment>? = getFieldsWithEmptyAttachment(task)
                val remarksWithEmptyAttachment: List<TaskAttachment>? = getRemarksWithEmptyAttachment(task)

                if (!emptyMobileAttachments.isNullOrEmpty()
                        || !fieldsWithEmptyAttachment.isNullOrEmpty()
                        || !remarksWithEmptyAttachment.isNullOrEmpty()) {

                    // A held task is saved OnHold, gets an error notification and has its queued
                    // update deleted, so later runs do not send it either.
                    task.syncStatus = SyncStatus.OnHold
                    updateNoCascade(task)
                    createNotification(it)
                    purge(it)
                    correlationIdsToFilter.add(it.mobileId)
                }
            }
        }

        // For example, updates with mobileId 4, 5 and 6, where the task of update 5 has an empty
        // photo file, return updates 4 and 6. When nothing is held, the input list itself is
        // returned.
        return if (correlationIdsToFilter.isNotEmpty()) {
            taskActionUpdateDetails.toList()
                .filter { correlationId -> !correlationIdsToFilter.contains(correlationId.mobileId) }
        } else {
            taskActionUpdateDetails
        }
    }

    /**
     * Gets task attachments whose local file is missing or empty.
     */
    private fun getEmptyMobileAttachments(task: Task): List<TaskAttachment>? =
        task.attachments?.toMutableList()?.filter { !it.mobileFileName.isNullOrEmpty() && isFileEmpty(Uri.parse(it.mobileFileName)) }

    /**
     * Gets remark attachments whose local file is missing or empty.
     */
    private fun getRemarksWithEmptyAttachment(task: Task): List<TaskAttachment>? {
        // Keeps remarks whose attachment has a mobile file name pointing to a missing or
        // zero-length file.
        val nonNullRemarkAttachment: MutableList<Remark>? =
            task.remarks?.filter {
                with(it.attachment) {
                    if (null != this) {
                        !mobileFileName.isNullOrEmpty() && isFileEmpty(Uri.parse(mobileFileName))
                    } else {
                        false
                    }
                }
            }?.toMutableList()

        // Returns null rather than an empty list when no remark qualifies.
        return if (!nonNullRemarkAttachment.isNullOrEmpty()) {
            nonNullRemarkAttachment.filter { it.attachment != null }.map { it.attachment!! }
                .toMutableList()
        } else {
            null
        }
    }

    /**
     *  Gets the attachments of photo fields whose file is missing or empty
     *  and of signature fields whose photo is missing or has no image bytes.
     */
    private fun getFieldsWithEmptyAttachment(task: Task): List<TaskAttachment>? {
        // Null forms are logged and count as nothing to hold.
        if (task.forms == null) {
            Logger.w(TAG, "Empty task forms: ${task.toLogString()}")
            return null
        }

        val photoNoLongerExists = mutableListOf<FormField>()

        for (form in ArrayList(task.forms!!)) {
            val photoNoLongerExistsInFields = form.fields?.asSequence()?.filter {

                // A photo field counts as empty when its mobile value, read as a URI, points to a
                // missing or zero-length file. The attachment's own mobile file name is not
                // checked here.
                val noPhotoFile = if (FieldType.PHOTO.intValue == it.type
                    && it.mobileValue != null) {
                    val fileUri = Uri.parse(it.mobileValue)
                    isFileEmpty(fileUri)
                } else {
                    false
                }

                // Checked only when the photo test did not flag the field. A signature counts as
                // empty when its photo is missing or its imageBytes is an empty array; a photo
                // with null imageBytes is not flagged.
                val noPhotoSignature = if (!noPhotoFile) {
                    if (FieldType.ESIGNATURE.intValue == it.type && !it.mobileValue.isNullOrBlank()) {
                        val photoId: String = it.mobileValue!!.trim()
                        val photo: Photo? = photoDataSource.getPhoto(photoId.orZero())
                        if (photo != null) photo.imageBytes?.isEmpty() == true else true
                    } else {
                        false
                    }
                } else {
                    false
                }

                noPhotoFile || noPhotoSignature
            }?.toMutableList()

            if (photoNoLongerExistsInFields != null) {
                photoNoLongerExists.addAll(photoNoLongerExistsInFields)
            }
        }

        if (photoNoLongerExists.isEmpty()) return null

        // Flagged fields without an attachment are dropped. A result made only of such fields is
        // an empty list, which does not hold the task.
        val attachments = photoNoLongerExists.mapNotNull { it.attachment }.toMutableList()

        return attachments
    }

    /**
     * Applies the per-update overload below to each update that has a task.
     */
    private fun clearOptionsForRefDataFields(taskActionUpdateDetails: List<TaskActionUpdateDetail>) {
        with(taskActionUpdateDetails) {
            this@with.forEach { taskActionUpdateDetail ->
                taskActionUpdateDetail.task?.let {
                    clearOptionsForRefDataFields(taskActionUpdateDetail)
                }
            }
        }
    }

    private fun inflateWebCollections(taskActionUpdateDetails: List<TaskActionUpdateDetail>) {
        // Reads the fields of every form so that the forms' collections are loaded.
        with(taskActionUpdateDetails) {
            this@with.forEach { taskActionUpdateDetail ->
                taskActionUpdateDetail.task?.let {
                    if (it.forms != null) {
                        val formList = ArrayList(it.forms!!)

                        for (form in formList) {
                            if (form.id != null) Logger.d(TAG, "Inflating web collection for form: ${form.id}")

                            form.fields?.forEach { field ->
                                field.required
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For fields with a non-blank refDataString, the options are replaced by an empty list. The
     * forms list is rebuilt only from forms whose fields are non-null, so a form with null fields
     * is left out of task.forms after this call.
     */
    private fun clearOptionsForRefDataFields(taskActionUpdateDetail: TaskActionUpdateDetail) {
        taskActionUpdateDetail.task?.forms?.let { forms ->
            val updatedForms = mutableListOf<Form>()
            forms.forEach { form ->
                form.fields?.let { fields ->
                    val updateFields = mutableListOf<FormField>()
                    fields.forEach { formField ->

                        if (!formField.refDataString.isNullOrBlank()) {
                            formField.options = mutableListOf()
                        }

                        updateFields.add(formField)
                    }
                    form.fields = updateFields
                    updatedForms.add(form)
                }
            }
            taskActionUpdateDetail.task?.forms = updatedForms
        }
    }

    /**
     * Resets the hour and second of each dispatch date in the device's default time zone; minutes
     * and milliseconds are kept. For example, 14:37:52.120 becomes 00:37:00.120.
     */
    private fun setTaskDispatchTimeToZeroHours(taskActionUpdateDetails: List<TaskActionUpdateDetail>) {
        taskActionUpdateDetails.forEach { taskActionUpdateDetail ->
            val task: Task? = taskActionUpdateDetail.task

            val dispatchDate: Date? = task?.dispatchDate
            if (dispatchDate != null) {
                val calendar: Calendar = Calendar.getInstance()
                calendar.time = dispatchDate

                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.SECOND] = 0

                task.dispatchDate = calendar.time
            }
        }
    }

    /**
     * Applies the flag to each update, then reports through the use-case callback whether any
     * update changed. This report runs on every call, so each call posts a success response.
     */
    private fun setPendingFlag(taskActionUpdateDetails: List<TaskActionUpdateDetail>, flag: Boolean) {
        with(taskActionUpdateDetails) {
            Logger.i(TAG, "Setting pending sync flag of $this task(s) to $flag")

            var isAnySuccessSync = false
            this.forEach {
                if (setPendingFlag(it, flag)) {
                    isAnySuccessSync = true
                }
            }

            useCaseCallback?.onSuccess(UseCaseResponse(TaskUploadUseCaseResponse(isAnySuccessSync)))
        }
    }

    /**
     * Changes an update only when both its isPending and its task's isPendingSubmit differ from
     * the flag; with a null task, the task side counts as differing. The task goes to Started for
     * true and Ready for false and is saved; setting true also stamps lastSyncDate. Returns
     * whether anything changed.
     */
    private fun setPendingFlag(taskActionUpdateDetail: TaskActionUpdateDetail, flag: Boolean): Boolean {
        if (taskActionUpdateDetail.isPending != flag &&
            taskActionUpdateDetail.task?.isPendingSubmit != flag) {

            taskActionUpdateDetail.let {
                val task = taskActionUpdateDetail.task

                if (task != null) {
                    task.syncStatus = if (flag) SyncStatus.Started else SyncStatus.Ready
                    updateNoCascade(task)
                }

                it.isPending = flag
                if (flag) it.lastSyncDate = Date()

                saveTaskActionUpdateDetail(taskActionUpdateDetail)

                return true
            }
        }

        return false
    }

    /**
     * Saves the update; the outcome is only logged.
     */
    private fun saveTaskActionUpdateDetail(taskActionUpdateDetail: TaskActionUpdateDetail) {
        taskActionUpdateDetailDataSource
            .saveTaskActionUpdateDetail(taskActionUpdateDetail, object : LoadDataCallback<TaskActionUpdateDetail> {

                override fun onSuccess(result: TaskActionUpdateDetail?) {
                    Logger.i(TAG, "Successfully updated pending sync flag of $taskActionUpdateDetail task to ${taskActionUpdateDetail.isPending}")
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error while updating IsPending state of $taskActionUpdateDetail task.", e)
                }
            })
    }

    /**
     * Deletes the queued update from local storage. A failure is only logged, so the update can
     * stay queued.
     */
    private fun purge(taskActionUpdateDetail: TaskActionUpdateDetail) {
        taskActionUpdateDetailDataSource.delete(taskActionUpdateDetail, object : LoadDataCallback<TaskActionUpdateDetail> {

            override fun onSuccess(taskActionUpdateDetails: TaskActionUpdateDetail?) {
                Logger.i(TAG, "Purged $taskActionUpdateDetail")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Cannot purge taskActionUpdateDetail: $taskActionUpdateDetail", e)
            }
        })
    }

    /**
     * Reached only after a success or duplicate result on an online update when archiving is
     * enabled.
     */
    private fun updateLocalTask(local: Task, updated: Task) {
        // Only the last modified date, assigned agent and status are copied
        local.apply {
            lastModifiedDate = updated.lastModifiedDate
            lastAssignedAgentId = updated.lastAssignedAgentId
            taskStatus = updated.taskStatus
        }

        updateNoCascade(local)
    }

    /**
     * Saves through updateNoRecurse; a failure is only logged and not reported to the caller.
     */
    private fun updateNoCascade(task: Task) {
        taskDataSource.updateNoRecurse(task, object : LoadDataCallback<Task> {
            override fun onSuccess(result: Task?) {}

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error while updating ${task.toLogString()}.", e)
            }
        })
    }

    /**
     * Maps field results by templateFieldId, where a repeated id keeps the last result, and
     * returns at once if there are none. Otherwise the task is marked invalid and each field with
     * a matching result gets its errorMessage. Every field of every processed form is saved. The
     * task itself is saved by handleResult afterwards.
     */
    private fun addUpdateResultsToTask(task: Task, taskResult: TaskActionUpdateResult) {
        val formFieldResults = taskResult.formFieldResult?.associate { Pair(it.templateFieldId, it) }

        if (formFieldResults.isNullOrEmpty()) {
            return
        }

        task.isValid = false
        // A form with null fields returns from the whole method, so the forms after it are not
        // processed.
        task.forms?.forEach { form ->
            form.fields?.also {
                val formFields = ArrayList(it)
                formFields.forEach { field ->
                    formFieldResults[field.templateFieldId]?.let {
                        field.error = it.errorMessage
                    }
                }
                fieldDataSource.saveFields(formFields, object : LoadDataCallback<List<FormField>> {
                    override fun onSuccess(result: List<FormField>?) {}

                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Error while saving form fields.", e)
                    }
                })
            } ?: return
        }
    }

    /**
     * Needs both the task and its screen URL, and resolves the screen by that URL. The
     * notification's referenceId is the task's mobileTaskId as text, which
     * updateNotificationStatus later matches. If no screen is found, no notification is created
     * and nothing is logged.
     */
    private fun createNotification(taskActionUpdateDetail: TaskActionUpdateDetail) {
        with(taskActionUpdateDetail) {
            val task = taskActionUpdateDetail.task
            val screen = taskActionUpdateDetail.screen

            if (task == null || screen == null) {
                Logger.e(TAG, "Cannot create notification with null task or TaskScreen")
                return
            }

            taskScreenDataSource
                .findByUrl(screen, object : LoadDataCallback<TaskScreen> {
                    override fun onSuccess(taskScreen: TaskScreen?) {
                        taskScreen?.let {
                            val notification = Notification().apply {
                                dateCreated = Date()
                                message = "Error encountered in Task: ${task.taskNumber}"
                                title = task.taskNumber
                                referenceId = task.mobileTaskId.toString()
                                this.type = NotificationType.TaskError
                                isClickable = true
                                screenId = taskScreen.id
                            }

                            notificationDataSource.createNotification(notification)
                            Logger.d(TAG, "Successfully created notification for ${task.toLogString()}")
                        }
                    }

                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Notification not created for $taskActionUpdateDetail." +
                            " Failed to retrieve TaskScreen by URL : $screen.", e)
                    }
                })
        }
    }

    /**
     * Marks every notification for this task's mobileTaskId as not clickable with status
     * Submitted, using a raw SQL statement with the id written into it. Skipped when the update
     * has no task.
     */
    private fun updateNotificationStatus(taskActionUpdateDetail: TaskActionUpdateDetail) {
        if (taskActionUpdateDetail.task == null) {
            return
        }

        val statusQuery = "UPDATE notification set isClickable = 0 , status = \"Submitted\" " +
            "WHERE referenceId = ${taskActionUpdateDetail.task!!.mobileTaskId}"
        notificationDataSource.updateStatusByReferenceId(statusQuery, object : LoadDataCallback<Void> {
            override fun onSuccess(result: Void?) {}

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error while updating notification status.", e)
            }
        })
    }

    /**
     * True when the file at the URI path is missing or has length 0.
     */
    internal fun isFileEmpty(uri: Uri): Boolean {
        val file = File(uri.path)
        return !file.exists() || file.length() == 0L
    }

    /**
     * Exception type carrying the updates of a failed upload.
     */
    class FailedUploadException(val taskActionUpdateDetails: List<TaskActionUpdateDetail>) : Exception()

    companion object {
        /**
         * Resolves to TaskUploadUseCaseLegacy; the nested callback class uses it too.
         */
        private val TAG: String = TaskUploadUseCase::class.java.simpleName + "Legacy"
    }
}
