/*
 * Brings locally stored tasks in line with the task assignments the server reports. It first
 * checks that the user has an assigned-task screen permission, then fetches the server's task
 * stubs and compares them with the local tasks. That comparison sorts them into stubs to insert,
 * local tasks to refresh and local tasks to report for deletion. The insert and refresh stubs are
 * then downloaded in fixed-size batches. Each batch is downloaded, acknowledged, annotated (flags,
 * display text, attachment web paths, validity) and saved, after which the next batch is
 * requested; results reach the caller through useCaseCallback. The error counter lives on the
 * outer class, is shared with the batch downloader, and is reset whenever a downloader is built.
 */
package com.cynovio.holmes.domain.usecase.task.download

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
import com.cynovio.holmes.domain.usecase.task.BatchCreateException
import com.cynovio.holmes.domain.usecase.task.DisplayTextBuilder
import com.cynovio.holmes.model.AcknowledgeTask
import com.cynovio.holmes.model.TaskSyncModel
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.taskstub.domain.model.TaskStub
import com.cynovio.holmes.validator.TaskValidator

import java.util.LinkedList

/**
 * Reports through useCaseCallback. A denied or failed permission check and an unreadable local
 * task list go to onFailure. A failed stub fetch, a run with nothing to download, and every
 * batch-run result arrive through onSuccess carrying a TaskDownloadResponseCode.
 */
class TaskDownloadUseCase(private val taskDataSource: TaskDataSource,
                          private val settingsPreferences: SettingsDataSource,
                          private val serviceTypeDataSource: ServiceTypeDataSource,
                          private val taskScreenDataSource: TaskScreenDataSource,
                          private val taskValidator: TaskValidator)
    : UseCase<UseCaseRequest<String>, UseCaseResponse<TaskDownloadUseCaseResponse>>() {

    companion object  {
        /**
         * The log tag is the class's simple name with "Legacy" appended, and the inner batch
         * downloader uses it too.
         */
        internal val TAG = TaskDownloadUseCase::class.java.simpleName + "Legacy"
    }

    /* Number of tasks that failed to download, reported in the response. */
    private var numOfTasksDownloadedWithErrors = 0

    /**
     * Passed to onFailure when the permission lookup returns false or null; the message defaults
     * to the text given here.
     */
    class TaskDownloadPermissionDeniedException(msg: String = "User has no task screen with assigned permission") : Exception(msg)

    /**
     * Only a permission result of exactly true goes on to the stub download, so a null result is
     * treated the same as a denial.
     */
    public override fun executeUseCase(requestValues: UseCaseRequest<String>) {
        taskScreenDataSource.findAssignedTaskScreenPermission(object : LoadDataCallback<Boolean> {
            override fun onSuccess(o: Boolean?) {
                if (o != true) {
                    useCaseCallback?.onFailure(TaskDownloadPermissionDeniedException())
                    return
                }
                downloadTaskStubs()
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Unable to retrieve user permission.", e)
                useCaseCallback?.onFailure(e)
            }
        })
    }

    /**
     * Both a null stub list and an exception end the run with FailedStubDownload, delivered
     * through onSuccess rather than onFailure, so the caller receives it as a result code.
     */
    private fun downloadTaskStubs() {
        taskDataSource.findAllTaskStubs(object : LoadDataCallback<List<TaskStub>> {
            override fun onSuccess(t: List<TaskStub>?) {
                if (t == null) {
                    Logger.e(TAG, "Failed to get Task stubs")
                    useCaseCallback?.onSuccess(UseCaseResponse(TaskDownloadUseCaseResponse(TaskDownloadResponseCode.FailedStubDownload)))
                    return
                }

                downloadTasks(t)
            }

            override fun onFailure(e: Exception) {
                val message = "Failed to get Task stubs $e"
                // Network errors are logged at info level and any other exception at error level;
                // the response is the same for both.
                if (e is NetworkException) Logger.i(TAG, message)
                else Logger.e(TAG, message)
                useCaseCallback?.onSuccess(UseCaseResponse(TaskDownloadUseCaseResponse(TaskDownloadResponseCode.FailedStubDownload)))
            }
        })
    }

    /**
     * Example: the web has stubs A, B and C, and the local store has A (empty form list, not
     * syncing), B (archived) and D (not archived, not syncing). A is updated, D is reported for
     * deletion, B is inserted again because its local copy is archived, and C is inserted because
     * it is missing locally.
     */
    private fun downloadTasks(taskStubsFromWeb: List<TaskStub>) {
        if (taskStubsFromWeb.isNotEmpty()) {
            Logger.i(TAG, "Current task numbers assigned (web) ${taskStubsFromWeb.map { it.taskNumber }}")
        }

        // Lookup of web stubs by id; if two stubs share an id, the later one in the list wins.
        val taskStubsByIdFromWeb = taskStubsFromWeb.map { it.id to it }.toMap()
        taskDataSource.findAll(object : LoadDataCallback<List<Task>> {
            override fun onSuccess(taskList: List<Task>?) {
                // Only local tasks whose form list exists but is empty qualify for update; a null
                // form list is left out because forms?.isEmpty() then yields null. Each updated
                // stub is rebuilt from the local id and task number, with null as its third
                // argument.
                var model = TaskSyncModel()
                // Local tasks with a non-empty id, keyed by id. This is null when the local list
                // is null.
                val taskAssignedInMobile = taskList
                        ?.asSequence()
                        ?.filter { !it.id.isNullOrEmpty() }
                        ?.map { it.id to it }
                        ?.toMap()

                /* Compare the local tasks with the task stubs from the web:
                        - Tasks to be updated: local tasks with an id and an empty form list
                          that still exist on the web and are not pending sync.
                        - Tasks to be deleted: local tasks with an id that are not pending sync,
                          not archived and no longer on the web.
                        - Tasks to be inserted: web stubs with an id that do not exist locally,
                          or whose local copy is archived.
                 */

                model.updated = taskList
                        ?.asSequence()
                        ?.filter { !it.id.isNullOrEmpty() }
                        ?.filter { it.forms?.isEmpty() == true }
                        ?.filter { taskStubsByIdFromWeb.containsKey(it.id) && !it.isForSyncing }
                        ?.map { TaskStub(it.id ?: "", it.taskNumber, null) }
                        ?.toList()

                if (model.updated != null && model.updated?.isNotEmpty() == true) {
                    Logger.i(TAG, "Task to be updated ${model.updated?.map { it.taskNumber }}")
                }

                // Deletions are only passed to the caller in the response; nothing in this class
                // removes them from local storage.
                model.deleted = taskList?.asSequence()?.filter { !it.id.isNullOrEmpty() }
                        ?.filter { !it.isForSyncing }
                        ?.filter { !it.isArchive && !taskStubsByIdFromWeb.containsKey(it.id) }
                        ?.toList()

                if (model.deleted != null && model.deleted?.isNotEmpty() == true) {
                    Logger.i(TAG, "Task to be deleted ${model.deleted?.map { it.taskNumber }}")
                }

                // Filter tasks to be inserted.
                model.inserted = taskStubsFromWeb.asSequence()
                        .filter { it.id.isNotEmpty() }
                        .filter {
                            // When the local list came back null, every stub is skipped, so a
                            // missing local result inserts nothing rather than everything.
                            if (taskAssignedInMobile == null) {
                                return@filter false
                            }

                            // A stub already held locally is inserted again only when that local
                            // copy is archived. An unarchived local copy either takes the update
                            // path or is left alone.
                            if (taskAssignedInMobile.containsKey(it.id)) {
                                    /* Include it again if the matching local task is archived. */
                                    val taskFromMobile = taskAssignedInMobile[it.id]
                                    taskFromMobile != null
                                            && taskFromMobile.isArchive
                                 } else {
                                    true
                                 }
                        }
                        .toList()
                if (model.inserted?.isNotEmpty() == true) {
                    Logger.i(TAG, "Task to be inserted ${model.inserted?.map { it.taskNumber }}")
                }

                // Resolves to the overload that takes the TaskSyncModel, which chooses between a
                // batch run and an immediate NoStub response.
                downloadTasks(model)
            }

            // The failure is passed on to the caller when the local task list cannot be read.
            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error while getting all task.", e)
                useCaseCallback?.onFailure(e)
            }
        })
    }

    /**
     * Builds the display text of each task from its service type.
     *
     * @param   tasks
     */
    private fun setDisplayText(tasks: List<Task>) {
        // Collects the distinct service type ids so that each one is fetched once, in a single
        // lookup; tasks without a service type keep their current display text.
        val tasksWithServiceTypeId = tasks.filter { it.serviceTypeId != null }

        val serviceTypeIds = tasksWithServiceTypeId.mapNotNull{ it.serviceTypeId }.toSet()

        retrieveServiceType(serviceTypeIds, object : LoadDataCallback<Map<String, ServiceType>> {
            override fun onSuccess(serviceTypesById: Map<String, ServiceType>?) {
                // The !! holds because retrieveServiceType only calls onSuccess with a non-null
                // map. A task whose service type is missing from the map is only logged and keeps
                // its old text.
                tasks.forEach { task -> task.serviceTypeId?.let {
                        val serviceType = serviceTypesById!![it]
                        if (serviceType != null) {
                            val displayText = DisplayTextBuilder(task, serviceType).build().toString()
                            task.displayText = displayText
                        } else {
                            Logger.e(TAG, "Unable to build display text for task ${task.taskNumber}. Service type $it not found.")
                        }
                    } }
            }

            // A lookup failure is only logged; no task's display text changes, and the caller of
            // setDisplayText goes on with saving regardless.
            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Unable to build display text.", e)
            }
        })
    }

    /**
     * Turns the service type list into a map keyed by id, with later duplicates overwriting
     * earlier ones. A null list becomes a failure naming the requested ids, so callers never
     * receive a null map on success.
     */
    private fun retrieveServiceType(serviceTypeIds: Set<String>, callback: LoadDataCallback<Map<String, ServiceType>>) {
        serviceTypeDataSource.findByIds(serviceTypeIds, object : LoadDataCallback<List<ServiceType>> {
            override fun onSuccess(serviceTypes: List<ServiceType>?) {
                if (serviceTypes != null) {
                    val serviceTypeById = mutableMapOf<String, ServiceType>()
                    serviceTypes.forEach {
                        serviceTypeById[it.id] = it
                    }
                    callback.onSuccess(serviceTypeById)
                } else {
                    callback.onFailure(Exception("Service type with id $serviceTypeIds not found."))
                }
            }

            override fun onFailure(e: Exception) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * Starts a batch run only when there is something to insert or update. A model with only
     * deletions ends at once with NoStub and carries the deletions so the caller can act on them.
     */
    private fun downloadTasks(model: TaskSyncModel) {
        if (model.updated?.isNotEmpty() == true || model.inserted?.isNotEmpty() == true) {
            BatchTaskDownloader(model.updated, model.inserted, model.deleted).executeDownloadRequest()
            return
        }

        val response = TaskDownloadUseCaseResponse(TaskDownloadResponseCode.NoStub)
        if (model.deleted?.isNotEmpty() == true) response.tasksTobeDeleted = model.deleted!!
        Logger.i(TAG, "Task list is up to date. No new tasks to be downloaded.")
        useCaseCallback?.onSuccess(UseCaseResponse(response))
    }

    /**
     * One instance covers one sync run: it builds the batch queue at construction and is then
     * driven by repeated executeDownloadRequest calls until the queue is empty.
     */
    internal inner class BatchTaskDownloader(private val tasksToBeUpdated: List<TaskStub>?,
                                             private val tasksToBeInserted: List<TaskStub>?,
                                             private val tasksTobeDeleted: List<Task>?) {

        /**
         * The batch size is read from settings once. It must be positive, because populateBatches
         * uses it as a range step, and a step that is not positive throws.
         */
        private var numOfTasksInBatch: Int = 0
        /**
         * Queue of pending batches; executeDownloadRequest takes one at a time from the head.
         */
        private var taskBatchLinkedList: LinkedList<List<TaskStub>>? = null
        /**
         * All stubs of the run, inserts first and then updates. Its size is the total used for the
         * final success count, and the batches are subList views over it, so it must not change
         * after populateBatches.
         */
        private var tasks: ArrayList<TaskStub>? = null

        /**
         * Order matters here: the batch size must be set before populateBatches splits the list,
         * and the shared error counter is reset so that each run counts from zero.
         */
        init {
            taskBatchLinkedList = LinkedList()
            tasks = ArrayList()
            numOfTasksInBatch = settingsPreferences.numTaskPerBatchDownload
            numOfTasksDownloadedWithErrors = 0
            populateBatches()
        }

        /**
         * Handles one downloaded and acknowledged batch. Tasks whose id appears among the
         * acknowledgements get the downloaded flags; the rest are saved without them. Ids from the
         * original insert stubs decide whether a task is created or saved over its local copy.
         */
        internal fun  createTasks(acknowledgeTaskList: List<AcknowledgeTask>, taskList: List<Task>) {
            Logger.i(TAG, "End DispatchAcknowledgement, total no. of Acknowledge tasks = ${acknowledgeTaskList.size}")
            val insertedTaskIds = tasksToBeInserted?.map { it.id } ?: emptyList()
            // Only membership of this map is checked; the acknowledgement objects themselves are
            // not read.
            val taskRowIdMap = getTaskRowIdMap(acknowledgeTaskList)

            // Mark the acknowledged tasks as downloaded and on hold.
            taskList.forEach {
                if (taskRowIdMap.containsKey(it.id)) {
                    // hasAttachment is true only for a non-empty attachment list; a null list
                    // gives false.
                    it.hasAttachment = it.attachments?.isNotEmpty() ?: false
                    it.isDispatchAcknowledged = true
                    it.isStub = false
                    it.syncStatus = Task.SyncStatus.OnHold
                }
            }

            // Runs on every task of the batch, refreshed ones included; the text is set inside the
            // service type callback.
            setDisplayText(taskList)

            /* Set the web path of every task, form field and remark attachment of the
             new tasks to its id. */

            val toCreate = taskList.filter { it.id in insertedTaskIds }


            // Only new tasks get web paths, and each one is set to the attachment's own id; for
            // example, an attachment with id X gets web path X.
            val allAttachments = mutableListOf<TaskAttachment>()
            toCreate.forEach {
                it.attachments?.let { attachment -> allAttachments.addAll(attachment) }
            }

            allAttachments.forEach { it.webPath = it.id }

            toCreate.forEach { task ->
                task.forms?.let {
                    it.forEach {
                        it.fields?.let {
                            it.forEach {
                                val attachment = it.attachment
                                if (attachment != null) {
                                    attachment.webPath = attachment.id
                                }
                            }
                        }
                    }
                }
            }

            toCreate.forEach {
                it.remarks?.forEach { remarks ->
                    val attachment = remarks.attachment
                    if (attachment != null) {
                        attachment.webPath = attachment.id
                    }
                }
            }

            if (toCreate.isNotEmpty()) {
                // validateTask receives the whole downloaded list, not only toCreate. The task
                // screens are read in the same call, so the valid flag is set before createTasks
                // saves the tasks.
                validateTask(taskList)
                createTasks(toCreate)
            }

            // Every downloaded task that is not in the insert list is saved over its local copy,
            // and this covers the refreshed stubs.
            val toUpdate = taskList.filterNot { it.id in insertedTaskIds }
            if (toUpdate.isNotEmpty()) {
                // These save calls are issued and then the next batch is requested straight away,
                // not from their callbacks.
                updateTasks(toUpdate)
            }

            // If there are remaining task batches, it will continue downloading it
            executeDownloadRequest()
        }

        /**
         * Each non-empty success sends an interim DownloadSuccess with hasMoreTaskToDownload set,
         * so the caller can get several onSuccess calls in one run. Failures only add to the
         * shared counter: a BatchCreateException counts just its failed tasks, and any other
         * exception counts the whole list. A null or empty result reports nothing.
         */
        private fun createTasks(tasks: List<Task>) {
            taskDataSource.createTask(tasks, object : LoadDataCallback<List<Task>> {
                override fun onSuccess(createdTasks: List<Task>?) {
                    if (createdTasks == null || createdTasks.isEmpty()) {
                        return
                    }

                    Logger.i(TAG, "Successfully created tasks. Tasks=${createdTasks.map { it.toLogString() }}")
                    val useCaseResponse = TaskDownloadUseCaseResponse(TaskDownloadResponseCode.DownloadSuccess)
                    useCaseResponse.hasMoreTaskToDownload = true
                    useCaseResponse.numOfTasksDownloadedWithSuccess = createdTasks.size
                    useCaseCallback?.onSuccess(UseCaseResponse(useCaseResponse))
                }

                override fun onFailure(e: Exception) {
                    if (e is BatchCreateException) {
                        Logger.w(TAG, "Failed to insert tasks: ${e.taskWithErrors} $e")
                        numOfTasksDownloadedWithErrors += e.taskWithErrors.size
                    } else {
                        val taskNumbers = tasks.map { it.taskNumber }
                        Logger.e(TAG, "Failed to insert tasks: $taskNumbers", e)
                        numOfTasksDownloadedWithErrors += tasks.size
                    }
                }
            })
        }

        /**
         * Tasks with a null id are skipped, so the acknowledgement request can list fewer ids than
         * tasks downloaded.
         */
        internal fun formatTaskIds(taskList: List<Task>): ArrayList<String> {
            val assignedTasksPostIds = ArrayList<String>()
            taskList.forEach {
                it.id?.let {assignedTasksPostIds.add(it) }
            }
            return assignedTasksPostIds
        }

        /**
         * Produces one id per stub, in batch order; this is the body of the download request.
         */
        private fun formatTaskStubIds(taskTobeDownload: List<TaskStub>): ArrayList<String> {
            val assignedTasksPostIds = ArrayList<String>()
            taskTobeDownload.forEach { assignedTasksPostIds.add(it.id) }
            return assignedTasksPostIds
        }

        /**
         * A later acknowledgement with the same id replaces an earlier one, and acknowledgements
         * with a null id share the key "".
         */
        private fun getTaskRowIdMap(ackTaskList: List<AcknowledgeTask>): Map<String, AcknowledgeTask> {
            val touchPointRowIdMap = HashMap<String, AcknowledgeTask>()
            ackTaskList.forEach {
                touchPointRowIdMap[it.id ?: ""] = it
            }
            return touchPointRowIdMap
        }

        /**
         * Validates a single task against the screen's type and url; it is valid only when the
         * validator reports no missing form fields.
         */
        internal fun isTaskValid(taskType: Int, url: String, task: Task) : Boolean {
            return taskValidator.validate(taskType, url, listOf(task)).missingFormFields.isEmpty()
        }

        /**
         * Example: with 7 stubs and a batch size of 3, the ranges start at 0, 3 and 6, giving
         * sublists [0,3), [3,6) and [6,7), the last clipped to the list size. Inserts are added
         * before updates, so they are downloaded first.
         */
        private fun populateBatches() {
            if (tasksToBeInserted != null && tasksToBeInserted.isNotEmpty()) {
                this.tasks!!.addAll(tasksToBeInserted)
            }

            if (tasksToBeUpdated != null && tasksToBeUpdated.isNotEmpty()) {
                this.tasks!!.addAll(tasksToBeUpdated)
            }

            for (i in 0 until tasks!!.size step numOfTasksInBatch) {
                var end = i + numOfTasksInBatch
                if (end > tasks!!.size) end = tasks!!.size
                taskBatchLinkedList!!.add(tasks!!.subList(i, end))
            }
        }

        /**
         * The outcome is only logged; a failed update is not added to the error counter.
         */
        private fun updateTasks(taskList: List<Task>) {
            taskDataSource.saveTask(taskList, object : LoadDataCallback<List<Task>> {
                override fun onSuccess(t: List<Task>?) {
                    Logger.d(TAG, "Successfully updated tasks")
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Failed to update task", e)
                }
            })
        }

        /**
         * Tasks with a null or empty form list are logged and left out of both checks, so their
         * isValid flag is untouched. Duplicate field ids are only logged. The task screen lookup
         * then sets isValid on each remaining task.
         */
        private fun validateTask(taskList: List<Task>) {
            val taskWithEmptyForms = taskList.asSequence()
                    .filter { it.forms == null || it.forms?.isEmpty() == true }
                    .map { it.taskNumber }
                    .toList()

            if (taskWithEmptyForms.isNotEmpty()) {
                Logger.i(TAG, "Skipped inserting task with empty forms from Web. Task(s)=$taskWithEmptyForms")
            }

            val taskToCreate = if (taskWithEmptyForms.isNotEmpty()) {
                taskList.filter { it.forms?.isNotEmpty() == true }
            } else {
                taskList
            }

            /*  Warn about field ids that appear more than once across the tasks. */
            val listOfId = ArrayList<String>()
            // listOfId spans every task, so the same field id in two different tasks is also
            // reported; null and empty ids are ignored, and the first occurrence is the one kept.
            for (task in taskToCreate) {
                if (task.forms == null) continue
                for (form in task.forms!!) {
                    if (form.fields == null) continue
                    for (field in form.fields!!) {
                        val id = field.id
                        if (id == null || id.isEmpty()) continue

                        if (listOfId.contains(id)) {
                            Logger.w(TAG, "Found same field: task = ${task.taskNumber}, " +
                                    "Field label = [${field.label}], Field id = [$id]")
                        } else {
                            listOfId.add(id)
                        }
                    }
                }
            }

            taskScreenDataSource.findAll(object : LoadDataCallback<List<TaskScreen>> {
                override fun onSuccess(taskScreens: List<TaskScreen>?) {
                    // With no screen list, no task's isValid changes.
                    if (taskScreens == null) return

                    for (task in taskToCreate) {
                        // The first screen whose filters contain the task's status supplies the
                        // type and url; if several screens match, list order decides.
                        val taskScreen: TaskScreen? = taskScreens.firstOrNull { it.filters?.contains(task.taskStatus) == true }
                        if (taskScreen == null || taskScreen.url == null) {
                            Logger.e(TAG, "Unable to validate task. Cannot find task screen for status=[${task.taskStatus}]")
                            continue
                        }
                        task.isValid = isTaskValid(taskScreen.taskType, taskScreen.url ?: "", task)
                    }
                }

                // A query failure is only logged, leaving every isValid flag as it was.
                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Unable to validate task. Error while querying task screens.", e)
                }
            })
        }

        /**
         * Drives the batch loop. Each call takes one batch, and every outcome of the download and
         * acknowledgement callbacks calls this again, either directly on failure or through
         * createTasks. Once the queue is empty it sends the final response.
         */
        fun executeDownloadRequest() {
            val batchOfTasksForDownload: List<TaskStub>

            if (taskBatchLinkedList!!.isEmpty()) {
                val useCaseResponse = TaskDownloadUseCaseResponse(TaskDownloadResponseCode.DownloadSuccess)
                // Counts are based on stubs requested, not tasks returned. For example, with 7
                // stubs where one batch of 3 failed, this reports 4 successes and 3 errors.
                useCaseResponse.numOfTasksDownloadedWithSuccess = tasks!!.size - numOfTasksDownloadedWithErrors
                useCaseResponse.numOfTasksDownloadedWithErrors = numOfTasksDownloadedWithErrors
                if (tasksTobeDeleted != null && tasksTobeDeleted.isNotEmpty()) {
                    useCaseResponse.tasksTobeDeleted = tasksTobeDeleted
                }
                useCaseCallback?.onSuccess(UseCaseResponse(useCaseResponse))
                return
            }

            // The batch is removed before the request is sent, so a failed batch is never
            // requested again.
            batchOfTasksForDownload = taskBatchLinkedList!!.pop()
            val assignedTasksPostIds = formatTaskStubIds(batchOfTasksForDownload)
            val assignedTasksPost = AssignedTasksPost(assignedTasksPostIds)

            taskDataSource.downloadTask(assignedTasksPost , object : LoadDataCallback<List<Task>> {
                // A null task list counts the whole batch as failed and moves on to the next batch,
                // without a retry.
                override fun onSuccess(taskList: List<Task>?) = when {
                    taskList != null -> {
                        Logger.i(TAG, "End TaskDownload, total no. of tasks = ${taskList.size}")
                        // Acknowledges only the tasks the server actually returned, identified by
                        // their ids.
                        val taskToAcknowledge = AssignedTasksPost(formatTaskIds(taskList))
                        taskDataSource.acknowledgeDispatchTask(taskToAcknowledge, object : LoadDataCallback<List<AcknowledgeTask>> {
                            override fun onSuccess(t: List<AcknowledgeTask>?) {
                                if (t != null) {
                                    createTasks(t, taskList)
                                } else {
                                    val taskStr = taskList.map { it.toLogString() }
                                    Logger.e(TAG, "Task(s) $taskStr were not acknowledged.")
                                    // The whole batch counts as errors, by its stub count, even
                                    // though its tasks were downloaded.
                                    numOfTasksDownloadedWithErrors += batchOfTasksForDownload.size
                                    executeDownloadRequest()
                                }
                            }

                            override fun onFailure(e: Exception) {
                                Logger.e(TAG, "Failed to acknowledge task ${taskToAcknowledge.taskIds}")
                                numOfTasksDownloadedWithErrors += batchOfTasksForDownload.size
                                executeDownloadRequest()
                            }
                        })
                    }
                    else -> {
                        numOfTasksDownloadedWithErrors += batchOfTasksForDownload.size
                        executeDownloadRequest()
                    }
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error downloading task: ${e.message}")
                    numOfTasksDownloadedWithErrors += batchOfTasksForDownload.size
                    executeDownloadRequest()
                }
            })
        }
    }
}
