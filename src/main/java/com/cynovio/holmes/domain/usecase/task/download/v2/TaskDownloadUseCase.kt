/*
 * Downloads the tasks assigned to the current technician through a chain of asynchronous
 * callbacks, each step starting the next from its success handler. A permission check gates a stub
 * download, and the stubs are handed to a callback along with every locally stored task.
 * BatchTaskDownloader queues the inserted and updated stubs in fixed-size batches and requests one
 * batch per call. Each downloaded batch is flagged, prepared and saved before the next request is
 * made. The outer class holds one error counter that each downloader resets and finally reads, and
 * every outcome is reported through useCaseCallback.
 */
package com.cynovio.holmes.domain.usecase.task.download.v2

import com.cynovio.holmes.api.model.AssignedTasksPost
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.data.source.TaskSnapshotDataSource
import com.cynovio.holmes.data.source.TemplateDataSource
import com.cynovio.holmes.domain.usecase.task.download.TaskDownloadPermissionDeniedException
import com.cynovio.holmes.domain.usecase.task.download.TaskDownloadResponseCode
import com.cynovio.holmes.domain.usecase.task.download.TaskDownloadUseCaseResponse
import com.cynovio.holmes.model.AcknowledgeTask
import com.cynovio.holmes.model.TaskSyncModel
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.taskstub.domain.model.TaskStub
import com.cynovio.holmes.validator.TaskValidator

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList

/**
 * Use case for getting latest assigned tasks (of type [Task]) that the current technician
 * has.
 *
 * Getting tasks includes checking the assigned task screen permission, getting all task stubs
 * from the server, checking them locally to see if any are updated, then downloading the latest
 * version based on local needs. Afterwards, it persists the tasks to the local database.
 */
class TaskDownloadUseCase(
        internal val taskDataSource: TaskDataSource,
        private val settingsPreferences: SettingsDataSource,
        private val serviceTypeDataSource: ServiceTypeDataSource,
        private val taskScreenDataSource: TaskScreenDataSource,
        internal val taskSnapshotDataSource: TaskSnapshotDataSource,
        private val taskValidator: TaskValidator,
        private val templateDataSource: TemplateDataSource
) : UseCase<UseCaseRequest<String>, UseCaseResponse<TaskDownloadUseCaseResponse>>() {

    /**
     * Count of tasks that failed during the current batch run; it is reset to zero when a
     * BatchTaskDownloader is built and subtracted from the total in the final report.
     */
    internal var numOfTasksDownloadedWithErrors = 0

    override fun executeUseCase(requestValues: UseCaseRequest<String>) {
        // A lookup error is passed to the caller unchanged, while a denied permission becomes a
        // TaskDownloadPermissionDeniedException.
        taskScreenDataSource.findAssignedTaskScreenPermission(object : LoadDataCallback<Boolean> {

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(data: Boolean?) {
                // The comparison with true treats both false and null as denied.
                if (data == true) {
                    downloadTaskStubs()
                } else {
                    useCaseCallback?.onFailure(TaskDownloadPermissionDeniedException())
                }
            }
        })
    }

    private fun downloadTaskStubs() {
        // A null list and a thrown exception both end in onSuccess with FailedStubDownload, so
        // callers must tell failures apart by response code rather than by onFailure.
        taskDataSource.findAllTaskStubs(object : LoadDataCallback<List<TaskStub>> {
            override fun onSuccess(data: List<TaskStub>?) {
                if (data != null) {
                    downloadTasks(data)
                } else {
                    val errorMsg = "Failed to get Task stubs"
                    Logger.e(TAG, errorMsg)

                    useCaseCallback?.onSuccess(UseCaseResponse(
                            TaskDownloadUseCaseResponse(TaskDownloadResponseCode.FailedStubDownload)))
                }
            }

            override fun onFailure(e: Exception) {
                val errorMsg = "Failed to get Task stubs $e"
                // Only the log level differs: network problems are logged as info and other errors
                // as errors.
                if (e is NetworkException) {
                    Logger.i(TAG, errorMsg)
                } else {
                    Logger.e(TAG, errorMsg)
                }
                useCaseCallback?.onSuccess(UseCaseResponse(
                        TaskDownloadUseCaseResponse(TaskDownloadResponseCode.FailedStubDownload)))
            }
        })
    }

    private fun downloadTasks(taskStubs: List<TaskStub>) {
        // An empty stub list still goes on to the local lookup; only this log line is skipped.
        if (taskStubs.isNotEmpty()) {
            Logger.i(TAG, "Downloading Task Stubs Success. Current task numbers assigned (web) "
                    + taskStubs.map { it.taskNumber })
        }
        // The map is keyed by stub id, so with duplicate ids the later stub wins; the full list is
        // passed along as well.
        val taskStubMap = taskStubs.map { it.id to it }.toMap()
        taskDataSource.findAll(DownloadTasksCallback(this, taskStubMap, taskStubs))
    }

    /**
     * Starts a batch download for the updated/inserted task stubs, or reports that there is
     * nothing new to download.
     */
    internal fun downloadTasks(taskSyncModel: TaskSyncModel) {
        val deleted = taskSyncModel.deleted
        // Deletions alone never start a download: for example, updated empty, inserted null and
        // deleted [A] give a NoStub response carrying tasksTobeDeleted = [A].
        if (taskSyncModel.updated.isNullOrEmpty() && taskSyncModel.inserted.isNullOrEmpty()) {
            val response = TaskDownloadUseCaseResponse(TaskDownloadResponseCode.NoStub)
            if (!taskSyncModel.deleted.isNullOrEmpty()) {
                response.tasksTobeDeleted = taskSyncModel.deleted!!
            }
            Logger.i(TAG, "Task list is up to date. No new tasks to be downloaded.")
            useCaseCallback?.onSuccess(UseCaseResponse(response))
            return
        }
        // The deleted list is only carried through and attached to the final success response.
        BatchTaskDownloader(taskSyncModel.updated, taskSyncModel.inserted, deleted).executeDownloadRequest()
    }

    private fun retrieveServiceType(serviceTypeIds: Set<String>, callback: LoadDataCallback<Map<String, ServiceType>>) {
        serviceTypeDataSource.findByIds(serviceTypeIds, RetrieveServiceTypeCallback(callback, serviceTypeIds))
    }

    private fun setDisplayText(tasks: List<Task>) {
        // Tasks without a service type are dropped, and the Set collapses repeated ids so each
        // type is requested once.
        val serviceTypeIds = tasks.filter { it.serviceTypeId != null }.map { it.serviceTypeId!! }.toSet()
        // The lookup is asynchronous, so this returns before DisplayTextCallback runs, and callers
        // do not wait for it.
        retrieveServiceType(serviceTypeIds, DisplayTextCallback(tasks))
    }

    companion object {
        internal val TAG = TaskDownloadUseCase::class.java.simpleName
    }

    /***
     * Perform batch download of the updated/inserted task(s), and finally, persisting the
     * downloaded task(s).
     */
    inner class BatchTaskDownloader(
            private val tasksToBeUpdated: List<TaskStub>?,
            private val tasksToBeInserted: List<TaskStub>?,
            private val tasksTobeDeleted: List<Task>?) {

        /**
         * Gives callbacks that only hold the downloader a way to reach the outer use case.
         */
        val useCase: TaskDownloadUseCase
            get() = this@TaskDownloadUseCase

        /**
         * The batch size is read once, when the downloader is built.
         */
        private val numOfTasksInBatch: Int = settingsPreferences.numTaskPerBatchDownload
        private val taskBatchLinkedList: LinkedList<List<TaskStub>> = LinkedList()
        /**
         * Holds every inserted and updated stub; its size is the total used to work out the
         * success count.
         */
        private val tasks: ArrayList<TaskStub> = ArrayList()

        init {
            // This runs after the fields above are initialised, which populateBatches depends on.
            numOfTasksDownloadedWithErrors = 0
            populateBatches()
        }

        /**
         * Save updated/inserted tasks to the database, then continue with the next batch.
         *
         * @param acknowledgeTask list of acknowledged Task(s)
         * @param downloadedTasks list of full Task(s)
         */
        internal fun createOrUpdateTasks(acknowledgeTask: List<AcknowledgeTask>, downloadedTasks: List<Task>) {
            Logger.i(TAG, "End DispatchAcknowledgement, total no. of Acknowledge tasks = $acknowledgeTask")

            val insertedTaskIds = tasksToBeInserted?.map { it.id }.orEmpty()
            // Only tasks whose id appears in the acknowledgement list receive the flags below; the
            // others are still saved without them.
            val updatedTaskIdsMap = getTaskRowIdMap(acknowledgeTask)

            downloadedTasks.filter { updatedTaskIdsMap.containsKey(it.id) }.forEach { task ->
                task.hasAttachment = task.attachments?.isNotEmpty() ?: false
                task.isDispatchAcknowledged = true
                task.isStub = false
                task.syncStatus = Task.SyncStatus.OnHold
            }

            // Display text is requested for the whole batch before it is split into inserts and
            // updates.
            setDisplayText(downloadedTasks)

            // For inserting task(s)
            val insertedTasks = downloadedTasks.filter { insertedTaskIds.contains(it.id) }
            val insertedAttachments = insertedTasks.flatMap { it.attachments.orEmpty() }
            // For new tasks only, each attachment's webPath is set to its id; this covers task,
            // form-field and remark attachments.
            insertedAttachments.forEach { it.webPath = it.id }
            insertedTasks.forEach { task ->
                task.forms?.forEach { form ->
                    form.fields?.forEach { field ->
                        field.attachment?.let { it.webPath = it.id }
                    }
                }
                task.remarks?.forEach { remark ->
                    remark.attachment?.let { it.webPath = it.id }
                }
            }
            if (insertedTasks.isNotEmpty()) {
                // Validation covers the whole batch, not just the inserts, and only runs when the
                // batch has at least one insert; createTasks does not wait for its result.
                validateTask(downloadedTasks)
                createTasks(insertedTasks)
            }

            // For updating task(s)
            val updatedTasks = downloadedTasks.filter { !insertedTaskIds.contains(it.id) }
            if (updatedTasks.isNotEmpty()) {
                updateTasks(updatedTasks)
            }

            // The next batch is requested as soon as the save calls are issued, without waiting
            // for their callbacks.
            executeDownloadRequest()
        }

        private fun updateTasks(tasksToSave: List<Task>) {
            val callback = UpdateTasksCallback(this, tasksToSave)
            taskDataSource.saveTask(tasksToSave, callback)
        }

        private fun createTasks(tasksToCreate: List<Task>) {
            // Field visibility is set and template lookups are started before the tasks are
            // created.
            updateFieldVisibility(tasksToCreate)
            getServiceTypeTemplateInfo(tasksToCreate)
            taskDataSource.createTask(tasksToCreate, CreateTasksCallback(this, tasksToCreate))
        }

        /**
         * Collect the non-null ids of the given tasks into a list of strings.
         *
         * @return formatted list of strings
         */
        internal fun formatTaskIds(tasks: List<Task>): ArrayList<String> {
            val result: ArrayList<String> = ArrayList()
            tasks.forEach {
                // Tasks with a null id are skipped, so the result can be shorter than the input.
                it.id?.apply { result.add(this) }
            }
            return result
        }

        private fun formatTaskStubIds(tasks: List<TaskStub>): ArrayList<String> {
            val result: ArrayList<String> = ArrayList()
            tasks.forEach { result.add(it.id) }
            return result
        }

        private fun getServiceTypeTemplateInfo(task: List<Task>) {
            task.forEach { item ->
                item.serviceTypeId?.apply {
                    // One template lookup is made per form, with the service type id passed as
                    // both the lookup key and a callback argument.
                    item.forms?.forEach { form ->
                        templateDataSource.findServiceTypeTemplateInfoByServiceTypeId(
                                this,
                                ServiceTypeTemplateCallback(
                                        form,
                                        this,
                                        this@BatchTaskDownloader,
                                        item,
                                        this))
                    }
                }
            }
        }

        /**
         * Transform list of [AcknowledgeTask] objects into
         * a map keyed by task id
         *
         * @param taskDispatched list of [AcknowledgeTask] to transform into raw map
         * @return converted Map which key is id of task as string, and value
         * being an object [AcknowledgeTask].
         */
        private fun getTaskRowIdMap(taskDispatched: List<AcknowledgeTask>): Map<String, AcknowledgeTask> {
            // Entries with a null id are skipped, and a repeated id keeps the last
            // acknowledgement.
            val result: MutableMap<String, AcknowledgeTask> = HashMap()
            taskDispatched.forEach {
                it.id?.apply {
                    result[this] = it
                }
            }
            return result
        }

        internal fun isTaskValid(index: Int, id: String, task: Task): Boolean {
            // Each task is validated alone, and it counts as valid only when no form fields are
            // missing; the rest of the validator result is ignored.
            val result = taskValidator.validate(index, id, listOf(task))
            return result.missingFormFields.isEmpty()
        }

        private fun populateBatches() {
            // Inserts are queued before updates, so the earliest batches are filled with new tasks
            // first.
            if (!tasksToBeInserted.isNullOrEmpty()) {
                tasks.addAll(tasksToBeInserted)
            }
            if (!tasksToBeUpdated.isNullOrEmpty()) {
                tasks.addAll(tasksToBeUpdated)
            }
            var i = 0
            while (i < tasks.size) {
                // For example, 8 stubs with a batch size of 3 give the ranges [0,3), [3,6) and
                // [6,8), that is batches of 3, 3 and 2.
                var end = i + numOfTasksInBatch
                if (end > tasks.size) {
                    end = tasks.size
                }
                // subList returns views backed by tasks, so tasks must not be changed once the
                // batches exist.
                taskBatchLinkedList.add(tasks.subList(i, end))
                i += numOfTasksInBatch
            }
        }

        private fun updateFieldVisibility(tasks: List<Task>) {
            tasks.forEach { task ->
                task.forms?.forEach { form ->
                    form.fields?.forEach { field ->
                        field.metadata?.apply {
                            // A field is visible only when its metadata has no rules; fields with
                            // null metadata are left unchanged.
                            field.isVisible = rules == null || rules.isEmpty()
                        }
                    }
                }
            }
        }

        private fun validateTask(downloadedTasks: List<Task>) {
            // Tasks with null or empty forms are left out of validation and only logged.
            val taskWithEmptyForms = downloadedTasks.asSequence()
                            .filter { it.forms.isNullOrEmpty() }
                            .map { it.id }
                            .toList()
            if (taskWithEmptyForms.isNotEmpty()) {
                Logger.i(TAG, "Skipped inserting task with empty forms from Web. Task(s)=$taskWithEmptyForms")
            }

            val filteredValid = if (taskWithEmptyForms.isNotEmpty()) {
                downloadedTasks.filter { it.forms?.isNotEmpty() == true }
            } else {
                downloadedTasks
            }

            // The filtered tasks are checked against all task screens inside ValidateTaskCallback.
            taskScreenDataSource.findAll(ValidateTaskCallback(this, filteredValid))
        }

        /**
         * This is an iterative method that downloads and stores tasks in batches.
         *
         * The process works as follows:
         * 1. Check if there are any more task stubs to download
         * 2. If true then keep downloading task batches
         * 3. If false then report the download result
         */
        fun executeDownloadRequest() {
            // An empty queue means every batch has been handled, so the result is reported as
            // DownloadSuccess even when some tasks had errors.
            if (taskBatchLinkedList.isEmpty()) {
                val responseObj = TaskDownloadUseCaseResponse(TaskDownloadResponseCode.DownloadSuccess)
                // For example, 8 queued stubs with 2 errors give 6 successes and 2 errors.
                responseObj.numOfTasksDownloadedWithSuccess = tasks.size - numOfTasksDownloadedWithErrors
                responseObj.numOfTasksDownloadedWithErrors = numOfTasksDownloadedWithErrors

                if (!tasksTobeDeleted.isNullOrEmpty()) {
                    responseObj.tasksTobeDeleted = tasksTobeDeleted
                }
                useCaseCallback?.onSuccess(UseCaseResponse(responseObj))
            } else {
                // pop removes the head batch, so each batch is requested exactly once; the local
                // tasks shadows the property.
                val batchOfTasksForDownload = taskBatchLinkedList.pop()
                val tasks = formatTaskStubIds(batchOfTasksForDownload)
                val post = AssignedTasksPost(tasks)
                val callback = ExecuteDownloadRequestCallback(this, batchOfTasksForDownload)
                // The callback receives the batch it belongs to, and processing continues from
                // there.
                taskDataSource.downloadTask(post, callback)
            }
        }
    }
}
