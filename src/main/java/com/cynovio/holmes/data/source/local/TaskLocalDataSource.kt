/*
 * Implements the task data source on top of local DAOs, turning each DAO call into a callback
 * result: onSuccess gets the DAO's return value, and any thrown exception goes to onFailure.
 * Writes spread one Task across its addresses, forms, fields, remarks and attachments, each stored
 * through its own DAO. On create and save, addresses and the parent task are written before the
 * rows that point at them; on delete, children go first. List variants keep going past failing
 * items and report only the last exception. Downloading, acknowledging, uploading, listing task
 * stubs and deleting by ids throw NotImplementedException instead of calling back.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.api.model.AssignedTasksPost
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.dao.FormDao
import com.cynovio.holmes.dao.FormFieldDao
import com.cynovio.holmes.dao.PhotoDao
import com.cynovio.holmes.dao.RemarkDao
import com.cynovio.holmes.dao.TaskAttachmentDao
import com.cynovio.holmes.dao.TaskDao
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.remote.web.TaskUploadRequest
import com.cynovio.holmes.domain.usecase.task.BatchCreateException
import com.cynovio.holmes.model.AcknowledgeTask
import com.cynovio.holmes.model.TaskActionUpdateResult
import com.cynovio.holmes.model.TaskInfo
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.taskstub.domain.model.TaskStub
import com.cynovio.holmes.util.DateTimeUtil
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.util.Date
import org.apache.commons.lang3.NotImplementedException

/**
 * Holds no state besides the injected DAOs and the log tag, so every method works only on what it
 * is given and what the DAOs return.
 */
class TaskLocalDataSource(
        private val taskDao: TaskDao,
        private val formDao: FormDao,
        private val fieldDao: FormFieldDao,
        private val remarkDao: RemarkDao,
        private val taskAttachmentDao: TaskAttachmentDao,
        private val addressDao: AddressDao,
        private val photoDao: PhotoDao
) : TaskDataSource {

    /**
     * The success callback receives the same Task instance that was passed in, after the private
     * createTask has stored it and its children.
     */
    override fun createTask(task: Task, callback: LoadDataCallback<Task>) {
        try {
            createTask(task)
            callback.onSuccess(task)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * Every task is attempted even after one fails, and the callback runs inside the callBatchTask
     * block. For example, with tasks n1, n2 and n3 where n2 and n3 fail, onFailure gets a
     * BatchCreateException holding n3's exception and the numbers [n2, n3].
     */
    override fun createTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        // Only the most recent failure is kept; earlier exceptions are overwritten, while
        // failedTaskNumbers keeps every failing task number.
        var exception: Exception? = null
        val failedTaskNumbers = arrayListOf<String>()
        taskDao.callBatchTask {
            for (task in tasks) {
                try {
                    createTask(task)
                } catch (e: Exception) {
                    exception = e
                    failedTaskNumbers.add(task.taskNumber)
                }
            }

            if (exception != null) {
                callback.onFailure(BatchCreateException(exception!!, failedTaskNumbers))
            } else {
                callback.onSuccess(tasks)
            }
        }
    }

    override fun delete(task: Task, callback: LoadDataCallback<Task>) {
        try {
            delete(task)
            callback.onSuccess(task)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * Runs the delete on the Default dispatcher and yields the same task; an exception from delete
     * is not caught here and surfaces when the Deferred is awaited.
     */
    override fun deleteAsync(task: Task) : Deferred<Task> {
        return GlobalScope.async(Dispatchers.Default) {
            delete(task)
            task
        }
    }

    /**
     * Each failure is logged and the loop continues, so one bad task does not stop the rest from
     * being deleted.
     */
    override fun delete(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        var batchProcessingError: Exception? = null
        for (task in tasks) {
            try {
                delete(task)
            } catch (e: Exception) {
                batchProcessingError = e
                Logger.e(TAG, "Error deleting task. Task: " + task.toLogString(), e)

            }

        }

        // onSuccess receives the full input list only when no delete threw; otherwise only the
        // last error is reported, with no list of which tasks failed.
        if (batchProcessingError == null) {
            callback.onSuccess(tasks)
        } else {
            callback.onFailure(batchProcessingError)
        }
    }

    override fun deleteByIds(mobileIds: List<Int>, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Not implemented.")
    }

    override fun findAll(callback: LoadDataCallback<List<Task>>) {
        try {
            callback.onSuccess(taskDao.findAll())
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * Filters are passed to the DAO unchanged; the query name says it returns tasks not ready for
     * sync and not archived.
     */
    override fun findAllActiveTask(filters: List<String>, callback: LoadDataCallback<List<TaskInfo>>) {
        try {
            callback.onSuccess(taskDao.findNotReadyForSyncAndArchivedIsNull(filters))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findAllActiveTaskByServiceTypes(serviceTypeIds: Set<String>, filters: List<String>, callback: LoadDataCallback<List<TaskInfo>>) {
        try {
            callback.onSuccess(taskDao.findNotReadyForSyncAndArchivedIsNullAndServiceGroupIn(serviceTypeIds, filters))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findAllArchivedTask(callback: LoadDataCallback<List<Task>>) {
        try {
            callback.onSuccess(taskDao.findArchivedTask())
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findAllArchivedTask(endDate: Date, callback: LoadDataCallback<List<Task>>) {
        try {
            callback.onSuccess(taskDao.findArchivedTaskByDate(endDate))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findAllArchivedTaskInfo(callback: LoadDataCallback<List<TaskInfo>>) {
        try {
            callback.onSuccess(taskDao.findArchivedTaskInfo())
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findAllTaskInfo(callback: LoadDataCallback<List<TaskInfo>>) {
        try {
            callback.onSuccess(taskDao.findAllTaskInfo())
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findAllTaskStubs(callback: LoadDataCallback<List<TaskStub>>) {
        throw NotImplementedException("Getting of task stubs not available locally.")
    }

    override fun findAllTasksForSync(readyForSync: Boolean, callback: LoadDataCallback<List<Task>>) {
        try {
            callback.onSuccess(taskDao.findByReadyForSync(readyForSync))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * Both flags are true, so the query asks for tasks that are pending submit or ready for sync.
     */
    override fun findAllTasksForSyncing(callback: LoadDataCallback<List<TaskInfo>>) {
        try {
            callback.onSuccess(taskDao.findByPendingSubmitOrReadyForSync(true, true))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findByTaskId(id: Int, callback: LoadDataCallback<Task>) {
        try {
            callback.onSuccess(taskDao.find(id))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findByTaskId(taskIds: List<Int>, callback: LoadDataCallback<List<Task>>) {
        try {
            callback.onSuccess(taskDao.findByTaskId(taskIds))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findByTaskNumberOrDisplayText(input: String, filters: List<String>, callback: LoadDataCallback<List<TaskInfo>>) {
        try {
            callback.onSuccess(taskDao.findByTaskNumberOrDisplayText(input, filters))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findByWebTaskId(webTaskId: String, callback: LoadDataCallback<Task>) {
        try {
            callback.onSuccess(taskDao.findByWebTaskId(webTaskId))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findTaskInfoByTaskId(taskIds: List<Int>, callback: LoadDataCallback<List<TaskInfo>>) {
        try {
            callback.onSuccess(taskDao.findTaskInfoByTaskId(taskIds))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findTaskInfoByTaskId(taskId: Int, callback: LoadDataCallback<TaskInfo>) {
        try {
            callback.onSuccess(taskDao.findTaskInfoByTaskId(taskId))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findTaskInfoByWebTaskId(webTaskId: String, callback: LoadDataCallback<TaskInfo>) {
        try {
            callback.onSuccess(taskDao.findTaskInfoByWebTaskId(webTaskId))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun saveTask(task: Task, callback: LoadDataCallback<Task>) {
        try {
            saveTask(task)
            callback.onSuccess(task)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * Like batch delete, every task is attempted, and only the last exception reaches onFailure.
     */
    override fun saveTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        var localSaveError: Exception? = null
        for (task in tasks) {
            try {
                saveTask(task)
            } catch (e: Exception) {
                localSaveError = e
            }

        }

        if (localSaveError != null) {
            callback.onFailure(localSaveError)
        } else {
            callback.onSuccess(tasks)
        }
    }

    /**
     * Calls saveTask with recurse set to false.
     */
    override fun updateNoRecurse(task: Task, callback: LoadDataCallback<Task>) {
        try {
            saveTask(task, false)
            callback.onSuccess(task)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * The callback is typed with Void, so null is the only value it can pass on success.
     */
    override fun updateTaskStatus(id: Int, taskStatus: String, callback: LoadDataCallback<Void>) {
        try {
            taskDao.updateTaskStatus(id, taskStatus)
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * Throws instead of calling the callback, so the callback is never invoked.
     */
    override fun acknowledgeDispatchTask(assignedTasksPost: AssignedTasksPost, callback: LoadDataCallback<List<AcknowledgeTask>>) {
        throw NotImplementedException("Acknowledgement of dispatch tasks is not available locally.")
    }

    /**
     * Writes happen inside taskDao.callBatchTask in parent-first order: task, attachments, forms,
     * then each form's fields, then remarks. A failure in any step goes to onFailure.
     */
    override fun archiveTask(task: Task, callback: LoadDataCallback<Void>) {
        try {
            taskDao.callBatchTask {
                // createArchive changes the given Task in place and returns it, so the caller's
                // object comes out with a null id and Done sync status.
                val archivedTask = createArchive(task)
                taskDao.save(archivedTask)

                val attachments = archivedTask.attachments
                if (attachments != null) {
                    taskAttachmentDao.save(attachments.toList())
                }

                val archivedForms = archivedTask.forms
                if (archivedForms != null) {
                    formDao.save(archivedForms.toList())
                }

                // Fields are saved only after all forms are saved; a form whose fields list is
                // null is skipped.
                if (archivedForms != null) {
                    for (form in archivedForms) {
                        val fields = form.fields
                        if (fields != null) {
                            fieldDao.save(fields.toList())
                        }
                    }
                }

                val remarks = archivedTask.remarks
                if (remarks != null) {
                    remarkDao.save(remarks.toList())
                }
                // Success is reported from inside the batch block, after every save has returned.
                callback.onSuccess(null)
            }
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun downloadTask(request: AssignedTasksPost, loadDataCallback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Downloading of task not available locally.")
    }

    /**
     * Sets a count on each screen and returns the same list, with its screens changed in place.
     */
    override fun attachTaskCountPerTaskScreen(taskScreens: List<TaskScreen>, callback: LoadDataCallback<List<TaskScreen>>) {
        try {
            // Locks on the list object itself, so only callers that synchronize on the same list
            // instance are kept out while the counts are written.
            synchronized(taskScreens) {
                for (screen in taskScreens) {
                    val filters = screen.filters
                    // A screen whose filters are null gets a count of 0 with no query.
                    val count = if (filters != null) taskDao.getNotReadyForSyncAndArchivedIsNullCount(filters) else 0L
                    screen.taskCount = count
                }
            }
            callback.onSuccess(taskScreens)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun uploadTask(request: TaskUploadRequest, loadDataCallback: LoadDataCallback<List<TaskActionUpdateResult>>) {
        throw NotImplementedException("Only used in remote")
    }

    /**
     * Clears the id, marks sync as Done, and stamps archiveDate and submittedDate with the current
     * time.
     */
    private fun createArchive(task: Task) = task.apply {
        id = null
        syncStatus = Task.SyncStatus.Done
        archiveDate = Date()
        submittedDate = DateTimeUtil.toMobileDateFormat(Date())

        // When dateCreated parses, it is rewritten in MOBILE_DATE_FORMAT. When it is null or
        // parseDate returns null, the old value stays.
        val date = dateCreated?.let { DateTimeUtil.parseDate(it) }
        dateCreated = if (date != null) {
            DateTimeUtil.MOBILE_DATE_FORMAT.format(date)
        } else {
            dateCreated
        }
    }

    /**
     * Brings stored attachments in line with the task's list. Example: stored A(id 5) and B(id 7),
     * task list A(5) and C(0). B is deleted along with its location, A is saved, and C is created.
     */
    private fun createOrSetAttachment(task: Task) {
        task.attachments?.let { refreshedAttachments ->
            val refreshedAttachmentsCopy = ArrayList(refreshedAttachments)
            val savedAttachments = taskAttachmentDao.getTaskAttachments(task.mobileTaskId)
            for (savedItem in savedAttachments) {
                // Matching uses contains, so it relies on the attachment type's equals. Stored
                // rows with id 0 are never deleted here.
                if (savedItem.mobileTaskAttachmentId != 0 && !refreshedAttachmentsCopy.contains(savedItem)) {
                    //if this attachment is deleted from list of attachment
                    savedItem?.capturedLocation?.let { addressDao.delete(it) }
                    taskAttachmentDao.delete(savedItem)
                }
            }

            // Each attachment is linked back to the task when it has no task yet, and its captured
            // location is saved before the attachment itself.
            for (attachment in refreshedAttachmentsCopy) {
                if (attachment.task == null) {
                    attachment.task = task
                }

                attachment.capturedLocation?.let { capturedLocation ->
                    addressDao.save(capturedLocation)
                    attachment.capturedLocation = capturedLocation
                }

                // An id of 0 marks an attachment not yet stored, so it is created; any other id is
                // updated with save.
                if (attachment.mobileTaskAttachmentId == 0) { //meaning, this is a new attachment
                    taskAttachmentDao.create(attachment)
                } else {
                    taskAttachmentDao.save(attachment)
                }
            }
        }
    }

    /**
     * Addresses are saved before the task so the task row can refer to them, and attachments are
     * reconciled after the task is saved.
     */
    private fun saveTask(task: Task, recurse: Boolean = true) {
        task.dispatchAddress?.let { addressDao.save(it) }
        task.capturedMobileLocation?.let { addressDao.save(it) }

        taskDao.save(task)

        createOrSetAttachment(task)

    }

    /**
     * Creates addresses, then the task, then forms, remarks and attachments. Only form failures
     * are caught here; any other exception stops the remaining steps and reaches the caller.
     */
    private fun createTask(task: Task) {
        task.dispatchAddress?.let {
            addressDao.create(it)
            task.dispatchAddress = task.dispatchAddress
        }

        task.capturedMobileLocation?.let {
            addressDao.create(it)
            task.capturedMobileLocation = task.capturedMobileLocation
        }

        taskDao.create(task)

        //forms
        task.forms?.let {
            // Iterates over a copy of the forms and sets each form's back-reference to the task
            // before creating it.
            for (form in ArrayList(it)) {
                // A form that fails to create is logged and skipped, so the task and its other
                // children are still created.
                try {
                    form.task = task
                    formDao.create(form)
                } catch (e: Exception) {
                    Logger.e(TAG, "Cannot create form for task : ${task.toLogString()}", e)
                }
            }
        }

        task.remarks?.let {
            for (remark in it) {
                // A remark's attachment, and that attachment's location, are created before the
                // remark.
                remark.attachment?.let { attachment ->
                    attachment.capturedLocation?.let { addressDao.create(it) }
                    taskAttachmentDao.create(attachment)
                }

                remark.task = task
                remarkDao.create(remark)
            }
        }

        // Attachments with no task get this task; ones already linked elsewhere keep their own
        // task.
        task.attachments?.let {
            for (attachment in ArrayList(it)) {
                if (attachment.task == null) {
                    attachment.task = task
                }

                attachment.capturedLocation?.let { addressDao.create(it) }
                taskAttachmentDao.create(attachment)
            }
        }
    }

    /**
     * Runs inside taskDao.callBatchTask and deletes forms, then remarks, then the task itself.
     */
    private fun delete(task: Task) {
        taskDao.callBatchTask {
            var forms = arrayListOf<Form>()
            val taskForms = task.forms
            // Forms are deleted only when the task has a non-empty list; the task's forms are
            // replaced by the copied list before deletion.
            if (taskForms?.isEmpty() == false) {
                task.forms?.let { forms = ArrayList(it) }
                task.forms = forms
            }

            for (form in forms) {
                formDao.delete(form)
            }

            val remarks = task.remarks
            if (!remarks.isNullOrEmpty()) {
                for (remark in remarks) {
                    remarkDao.delete(remark)
                }
            }

            // The task row is deleted last, after its forms and remarks.
            taskDao.delete(task)
        }
    }

    companion object {

        /**
         * Log tag used by the Logger.e calls in batch delete and form creation.
         */
        private val TAG = TaskLocalDataSource::class.java.simpleName
    }
}
