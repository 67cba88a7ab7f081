/*
 * Loads a task by its mobile task id and hands it, or an error, to useCaseCallback. Archived
 * requests are answered synchronously under runBlocking, from the in-memory task or from a parsed
 * snapshot, with database ids cleared. Other requests reuse the companion's currentTask when its
 * id matches, or else load from taskDataSource, which then becomes the new currentTask. For these
 * non-archived tasks a missing snapshot leads to assigning an object id, saving an update-task
 * model and saving a snapshot, and success is reported only after that save. Blank fields mapped
 * to user extra fields are filled from stored values along the way.
 */
package com.cynovio.holmes.domain.usecase.task.load.v2

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.data.source.FormDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskSnapshotDataSource
import com.cynovio.holmes.data.source.UpdateTaskModelDataSource
import com.cynovio.holmes.data.source.UserExtraFieldDataSource
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.action.assignObjectIdIfBlank
import com.cynovio.holmes.domain.usecase.task.action.getAllValues
import com.cynovio.holmes.domain.usecase.task.action.getCurrentValues
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.UserExtraField
import com.cynovio.holmes.model.repo.refdata.FormFieldRefData
import com.cynovio.holmes.tasksnapshot.domain.model.TaskSnapshot
import kotlinx.coroutines.runBlocking
import java.util.Calendar
import java.util.UUID
import com.cynovio.holmes.commons.util.GsonUtil

/**
 * Use case for performing logic to load a task for open Taskscreen screen. This
 * scenario covers archive tasks, existing tasks, and new tasks.
 */
class LoadTaskUseCase(
        private val taskDataSource: TaskDataSource,
        private val formDataSource: FormDataSource,
        private val attachmentDataSource: AttachmentDataSource,
        private val taskSnapshotDataSource: TaskSnapshotDataSource,
        private val updateTaskModelDataSource: UpdateTaskModelDataSource,
        private val userExtraFieldDataSource: UserExtraFieldDataSource,
        private val settingsDataSource: SettingsDataSource
) : UseCase<UseCaseRequest<LoadTaskUseCaseRequest>, UseCaseResponse<LoadTaskUseCaseResponse>>() {
    /**
     * Blocks the calling thread until the lookup ends. The id check repeats the one in loadTask,
     * so a task passed in with a different mobileTaskId falls through to the snapshot.
     */
    private fun getFromSnapshotOrCache(mobileTaskId: Int, cachedTask: Task?) {
        runBlocking {
            when {
                cachedTask != null && cachedTask.mobileTaskId == mobileTaskId -> {
                    setAttachmentsIsArchive(cachedTask)
                    val response = LoadTaskUseCaseResponse(cachedTask)
                    useCaseCallback?.onSuccess(UseCaseResponse(response))
                }
                else -> {
                    try {
                        // The await is inside the try, so an exception from the snapshot source is
                        // reported as a failure and not thrown to the caller.
                        val snapshot = taskSnapshotDataSource.findTaskSnapshotAsync(mobileTaskId).await()
                        val task = snapshot?.toTask()
                        // A null task comes either from a missing snapshot or from JSON that
                        // toTask could not parse, and both are reported with the same message.
                        if (task != null) {
                            setAttachmentsIsArchive(task)
                            useCaseCallback?.onSuccess(UseCaseResponse(LoadTaskUseCaseResponse(task)))
                        } else {
                            useCaseCallback?.onFailure(Exception("Could not find archived task."))
                        }
                    } catch (ex: Exception) {
                        useCaseCallback?.onFailure(ex)
                    }
                }
            }
        }
    }

    private fun loadTask(mobileTaskId: Int, isArchived: Boolean) {
        // The shared currentTask is reused only for the same id. For example, a currentTask with
        // id 7 and a request for 9 gives null, which leads to the database lookup.
        val cachedTask = if (currentTask != null && currentTask!!.mobileTaskId == mobileTaskId) {
            currentTask
        } else {
            null
        }

        when {
            // Archived is checked first, so an archived request never reaches taskDataSource, even
            // when a matching cached task exists.
            isArchived -> {
                // Archived tasks are read from the cached task or from its snapshot
                getFromSnapshotOrCache(mobileTaskId, cachedTask)
            }
            cachedTask != null -> {
                // Ensure that all of the user extra fields are populated.
                if (cachedTask.forms != null) {
                    // The fill mutates the field objects of the cached task in place, and those
                    // same objects are later returned in the response.
                    populateUserExtraFields(cachedTask.forms!!)
                }
                // A missing snapshot is created before the task is returned.
                taskSnapshotDataSource.findTaskSnapshotBy(cachedTask.mobileTaskId, object : LoadDataCallback<TaskSnapshot> {
                    override fun onSuccess(snapshot: TaskSnapshot?) {
                        // Only whether a snapshot exists matters; its content is not used on this
                        // path.
                        processTaskSnapshot(snapshot != null, cachedTask)
                    }

                    override fun onFailure(e: Exception) {
                        useCaseCallback?.onFailure(Exception("Failed to find Snapshot for task ${cachedTask.taskNumber}. ${e.message}"))
                    }
                })
            }
            else -> {
                // Load or create task in database
                taskDataSource.findByTaskId(mobileTaskId, LoadTaskCallback())
            }
        }
    }

    /**
     * Fills blank fields that are mapped to a user extra field with the stored user extra field value.
     */
    internal fun populateUserExtraFields(formCollection: Collection<Form>) {
        // With no forms there is nothing to fill, so the user extra field store is not queried.
        if (formCollection.isEmpty()) {
            return
        } else {
            userExtraFieldDataSource.find(object : LoadDataCallback<List<UserExtraField>> {
                override fun onSuccess(userExtraFields: List<UserExtraField>?) {
                    // A null or empty result leaves every field unchanged.
                    if (userExtraFields != null && !userExtraFields.isEmpty()) {
                        for (form in formCollection) {
                            // Only fields mapped to a user extra field configuration are
                            // considered.
                            val fields = form.fields?.filter { it.mappedUserExtraFieldConfigId != null }
                            if (fields.isNullOrEmpty()) {
                                continue
                            } else {
                                for (field in fields) {
                                    // Fields that already hold a value are kept. If no user extra
                                    // field matches the configuration id, userExtraField is null
                                    // and the field still gets a null value and both flags set.
                                    if (field.value.isNullOrBlank()) {
                                        val userExtraField = userExtraFields
                                                .firstOrNull { it.configuration?.id == field.mappedUserExtraFieldConfigId }

                                        // List and number fields backed by reference data get a
                                        // new FormFieldRefData carrying the value and its
                                        // reference data id, so the selection is kept as well as
                                        // the text.
                                        if ((field.type == FieldType.LIST.intValue && field.hasRefData) ||
                                                (field.type == FieldType.NUMBER.intValue && field.hasRefData)) {
                                            field.refDataValue = FormFieldRefData()
                                            field.refDataValue?.value = userExtraField?.value
                                            field.refDataValue?.valueId = userExtraField?.refDataValueId
                                            field.refDataValue?.isSingleValue = false
                                        }

                                        field.value = userExtraField?.value
                                        // Marks the field as changed and as filled from a user
                                        // extra field.
                                        field.isDirty = true
                                        field.isUDF = true
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onFailure(e: Exception) {
                    // A failure is only logged; the load goes on with the fields left blank.
                    Logger.e(TAG, "Error encountered while searching for UserExtraFields. $e")
                }
            })
        }
    }

    /**
     * Reports success at once when a snapshot exists. Otherwise it blocks while the object id and
     * update-task model are written, then saves a snapshot and reports success or failure only
     * from that save's callback.
     */
    internal fun processTaskSnapshot(snapshotExists: Boolean, task: Task) {
        if (snapshotExists) {
            Logger.i(TAG, "Successfully loaded ${task.taskNumber}")
            useCaseCallback?.onSuccess(UseCaseResponse(LoadTaskUseCaseResponse(task)))
        } else {
            runBlocking {
                // Only a task without a database id gets an object id here.
                if (task.id == null) {
                    assignObjectId(task)
                }
                createUpdateTaskModel(task)
            }
            taskSnapshotDataSource.save(task, object : LoadDataCallback<Void> {
                override fun onSuccess(v: Void?) {
                    Logger.i(TAG, "Successfully created snapshot for existing task : ${task.taskNumber}")
                    useCaseCallback?.onSuccess(UseCaseResponse(LoadTaskUseCaseResponse(task)))
                }

                override fun onFailure(e: Exception) {
                    useCaseCallback?.onFailure(Exception("Failed to create snapshot for task ${task.taskNumber}. ${e.message}"))
                }
            })
        }
    }

    /**
     * Clears the ids of forms, fields, task attachments and remarks. Each attachment's isArchive
     * is set to the inverse of a keep-in-history setting: signatures follow
     * keepSignatureInHistory, task attachments follow keepAttachmentsInHistory, and other field
     * and remark attachments follow keepFormRemarkPhotosInHistory. For example,
     * keepSignatureInHistory true gives isArchive false.
     */
    private fun setAttachmentsIsArchive(task: Task) {
        if (task.forms != null) {
            Logger.d(TAG, "Settings isArchive flag for signature and photo field")
            // The copied list holds the same form objects, so the changes below apply to the
            // task's own forms.
            val forms = ArrayList(task.forms ?: emptyList())
            for (form in forms) {
                form.id = null
                for (field in form.fields!!) {
                    field.id = null
                    val attachment = field.attachment
                    if (FieldType.ESIGNATURE.intValue == field.type && attachment != null) {
                        attachment.isArchive = !settingsDataSource.keepSignatureInHistory
                    } else if (attachment != null) {
                        attachment.isArchive = !settingsDataSource.keepFormRemarkPhotosInHistory
                    }
                }
            }
        }

        if (task.attachments != null) {
            Logger.d(TAG, "Settings isArchive flag for attachments")
            val attachments = ArrayList(task.attachments ?: emptyList())
            for (attachment in attachments) {
                attachment.id = null
                attachment.isArchive = !settingsDataSource.keepAttachmentsInHistory
            }
        }

        if (task.remarks != null) {
            Logger.d(TAG, "Settings isArchive flag for remarks")
            for (remark in task.remarks!!) {
                remark.id = null
                val attachment = remark.attachment
                if (attachment != null) {
                    attachment.isArchive = !settingsDataSource.keepFormRemarkPhotosInHistory
                }
            }
        }
    }

    /**
     * Assigns a unique identifier to the [Task] that has not been saved to the database or does
     * not have a taskId defined.
     */
    suspend fun assignObjectId(task: Task) {
        // Forms and attachments are saved only when a new object id was actually assigned.
        val objectIdAssigned = task.assignObjectIdIfBlank()

        if (objectIdAssigned) {
            Logger.i(TAG, "Task ${task.taskNumber} is set with object id")
            task.forms?.let { forms -> formDataSource.saveFormSuspending(forms.toList()) }
            task.attachments?.let { attachments -> attachmentDataSource.saveAttachmentSuspending(attachments.toList()) }
        }
    }

    /**
     * A task with a database id yields its current values, and one without yields all values. Each
     * model gets a fresh random UUID and the current time.
     */
    suspend fun createUpdateTaskModel(task: Task) {
        val updateTaskModel = if (task.id != null) {
            task.getCurrentValues(UUID.randomUUID().toString(), Calendar.getInstance().time)
        } else {
            task.getAllValues(UUID.randomUUID().toString(), Calendar.getInstance().time)
        }

        when {
            // id null and objectId null gives a new random objectId and a null taskId. id 5 with a
            // null objectId gives taskId 5. Any set objectId wins and clears taskId, even when id
            // is set.
            task.id == null && task.objectId == null -> {
                updateTaskModel.taskId = null; updateTaskModel.objectId = UUID.randomUUID().toString()
            }
            task.id != null && task.objectId == null -> {
                updateTaskModel.taskId = task.id; updateTaskModel.objectId = null
            }
            task.objectId != null -> {
                updateTaskModel.objectId = task.objectId; updateTaskModel.taskId = null
            }
        }
        // The model is saved as not outgoing, in a list of one.
        updateTaskModel.isTaskOutgoing = false
        updateTaskModelDataSource.save(listOf(updateTaskModel))
    }

    override fun executeUseCase(requestValues: UseCaseRequest<LoadTaskUseCaseRequest>) {
        val performanceCalculator = DurationCalculator()
        val mobileTaskId = requestValues.getRequestValue().mobileTaskId
        // The id must be present and positive; for example, null, 0 or -3 is rejected with a
        // failure.
        if (mobileTaskId != null && mobileTaskId > 0) {
            loadTask(mobileTaskId, requestValues.getRequestValue().isArchived)
            return
        } else {
            useCaseCallback?.onFailure(Exception("Failed to load or create task. Neither mobile task id or taskScreen is supplied."))
        }
        Logger.d("PerformanceLogger", "%s.%s Completed in: %dms", TAG, "executeUseCase()",
                performanceCalculator.end().getDurationInMillis())
    }

    /**
     * Is inner so it can reach useCaseCallback. A found task is stored as currentTask, so a later
     * non-archived load of the same id takes the cached branch instead of the database.
     */
    inner class LoadTaskCallback : LoadDataCallback<Task> {
        override fun onSuccess(task: Task?) {
            if (task != null) {
                // Forms and remarks are copied into new ArrayLists before the task is shared.
                task.forms?.let { task.forms = ArrayList(it) }
                task.remarks?.let { task.remarks = ArrayList(it) }
                currentTask = task
                currentTask?.forms = task.forms
                taskSnapshotDataSource.findTaskSnapshotBy(task.mobileTaskId, object : LoadDataCallback<TaskSnapshot> {
                    override fun onSuccess(snapshot: TaskSnapshot?) {
                        // Here the user extra fields are filled after the snapshot lookup returns,
                        // whereas the cached branch fills them before starting it.
                        if (task.forms != null) {
                            populateUserExtraFields(task.forms!!)
                        }
                        // The loaded local task is passed here rather than the shared currentTask.
                        processTaskSnapshot(snapshot != null, task)
                    }

                    override fun onFailure(e: Exception) {
                        useCaseCallback?.onFailure(Exception("Failed to find Snapshot for task ${task.taskNumber}. ${e.message}"))
                    }
                })
            } else {
                // A null task from the data source is reported as a failure.
                useCaseCallback?.onFailure(Exception("Cannot create or find task"))
            }
        }

        override fun onFailure(e: Exception) {
            // The original exception is kept as the cause.
            useCaseCallback?.onFailure(Exception("Error occurred while creating or loading task", e))
        }
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance and survives between
         * executions until clearCurrentTask runs or another database load replaces it.
         */
        var currentTask: Task? = null
        val TAG: String = LoadTaskUseCase::class.java.simpleName
        fun clearCurrentTask() {
            currentTask = null
        }
    }
}

// Returns null when the stored snapshot cannot be parsed into a Task.
internal fun TaskSnapshot.toTask(): Task? {
    // Parses the stored JSON string into a Task; a parse exception is logged and leaves parsed
    // null, so null is returned.
    var parsed: Any? = null
    try {
        parsed = GsonUtil.fromJson(this.taskSnapshot, Task::class.java, null)
    } catch (e: Exception) {
        Logger.e(GsonUtil.javaClass.simpleName, "Error encountered on content conversion (fromJson): $e")
    }
    return parsed as Task?
}
