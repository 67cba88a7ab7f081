/*
 * Deletes tasks along with the records and files tied to them: image files, signature photos,
 * attachments and their addresses, task action update details, and the task rows. executeUseCase
 * sends each non-empty part of the request (a single task, update details, a task list, list view
 * models) down its own path. Several parts can run in one request, and each path reports to
 * useCaseCallback separately. Loaded tasks have their dependents removed before the task row is
 * deleted. Stub and view-model tasks are deleted by id first, and their dependents are then
 * cleaned up from the tasks the data source returns. Failures in these side deletions are only
 * logged.
 */
package com.cynovio.holmes.domain.usecase.task.delete

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.AddressDataSource
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.data.source.FileDataSource
import com.cynovio.holmes.data.source.PhotoDataSource
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

/**
 * Holds no state apart from the injected data sources; results and errors go to useCaseCallback,
 * which is inherited from UseCase.
 */
class TaskDeleteUseCase constructor(
                                    private val taskDataSource: TaskDataSource,
                                    private val fileDataSource: FileDataSource,
                                    private val taskActionUpdateDetailDataSource: TaskActionUpdateDetailDataSource,
                                    private val photoDataSource: PhotoDataSource,
                                    private val attachmentDataSource: AttachmentDataSource,
                                    private val addressDataSource: AddressDataSource) : UseCase<UseCaseRequest<TaskDeleteUseCaseRequest>, UseCaseResponse<TaskDeleteUseCaseResponse>>() {

    /**
     * Images and attachments are found by walking this in-memory task's forms, remarks and
     * attachments, so the task must arrive fully loaded. Only the task delete below decides
     * success or failure; the update-detail outcome is just logged.
     */
    private fun deleteByTask(task: Task) {
        deleteImages(task)
        deleteAttachments(task)

        taskActionUpdateDetailDataSource.deleteByTask(task, object : LoadDataCallback<Task> {
            override fun onSuccess(data: Task?) {
                Logger.i(TAG, "Successfully deleted task action update detail for ${task.toLogString()}.")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Failed to delete task action update details for ${task.toLogString()}.", e)
            }
        })

        taskDataSource.delete(task, object : LoadDataCallback<Task> {
            override fun onSuccess(data: Task?) {
                if (data != null) {
                    Logger.i(TAG, "Successfully deleted task. Task number: ${data.toLogString()}")
                    useCaseCallback?.onSuccess(UseCaseResponse(TaskDeleteUseCaseResponse.newInstance(data)))
                } else {
                    // A delete that reports success but returns null data is still treated as a
                    // failure.
                    useCaseCallback?.onFailure(Exception("Failed to delete task ${task.toLogString()}"))
                }

            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Failed to delete task ${task.toLogString()}", e)
                useCaseCallback?.onFailure(e)
            }
        })
    }

    /**
     * Deletes a list of tasks; executeUseCase only calls this with a non-empty list, so tasks[0]
     * exists.
     */
    private fun deleteByTask(tasks: List<Task>,
                             isPurging: Boolean) {

        // Only the first task is checked, so the whole list follows its kind: without forms the
        // list goes to deleteByStubs, which deletes by id and cleans up from the tasks it gets
        // back.
        if (tasks[0].forms == null) {
            Logger.i(TAG, "Deleting task by stubs. Count: ${tasks.size}")
            deleteByStubs(tasks)
        } else {
            Logger.i(TAG, "Deleting tasks. Count: ${tasks.size}")

            // Stored copies are reloaded by mobileTaskId so the archive check uses the persisted
            // flag, not the possibly stale one on the passed objects.
            val ids = tasks.asSequence().map { it.mobileTaskId }.toList()
            taskDataSource.findByTaskId(ids, object : LoadDataCallback<List<Task>> {
                override fun onSuccess(data: List<Task>?) {
                    // archived tasks are kept unless purging
                    val archivedIds = (data ?: tasks).asSequence().filter { it.isArchive }.map { it.mobileTaskId }.toSet()
                    val taskList =
                            if (isPurging)
                                tasks
                            else
                                tasks.asSequence().filter { it.mobileTaskId !in archivedIds }.toList()

                    // Cleanup works on the passed task objects, not the reloaded ones, so their
                    // forms and remarks must be loaded.
                    deleteImages(taskList)
                    deleteAttachments(taskList)

                    taskActionUpdateDetailDataSource.deleteByTask(taskList, object : LoadDataCallback<List<Task>> {
                        override fun onSuccess(data: List<Task>?) {
                            Logger.i(TAG, "Successfully deleted task action update detail(s). Count: ${data?.size}")
                        }

                        override fun onFailure(e: Exception) {
                            Logger.e(TAG, "Failed to delete task action update details for tasks.", e)
                        }
                    })

                    // The delete runs even if filtering left taskList empty, and the data source's
                    // result decides the callback. The failure message counts the unfiltered
                    // tasks.
                    taskDataSource.delete(taskList, object : LoadDataCallback<List<Task>> {
                        override fun onSuccess(data: List<Task>?) {
                            if (data != null) {
                                Logger.i(TAG, "Successfully deleted task. Count: ${data.size}")
                                val response = TaskDeleteUseCaseResponse.newInstance(data)

                                useCaseCallback?.onSuccess(UseCaseResponse(response))
                            } else {
                                useCaseCallback?.onFailure(Exception("Failed to delete task(s). Count: ${tasks.size}"))
                            }
                        }

                        override fun onFailure(e: Exception) {
                            useCaseCallback?.onFailure(e)
                        }
                    })
                }

                override fun onFailure(e: Exception) {
                    useCaseCallback?.onFailure(e)
                }
            })
        }
    }

    /**
     * Tasks are taken from each update detail, with null references dropped. This path removes no
     * images, attachments or addresses.
     */
    private fun deleteByTaskUpdateDetail(updateDetails: List<TaskActionUpdateDetail>) {
        val tasks = updateDetails.mapNotNull { it.task }
        Logger.i(TAG, "Deleting task by task update detail. Count: ${tasks.size}")
        // The outcome of the task delete is only logged; the use case result depends solely on the
        // update-detail delete below.
        taskDataSource.delete(tasks, object : LoadDataCallback<List<Task>> {
            override fun onSuccess(data: List<Task>?) {
                if (data != null && data.isNotEmpty())
                    Logger.i(TAG, "Successfully deleted task. Count: ${data.size}")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error deleting tasks", e)
            }
        })

        taskActionUpdateDetailDataSource.delete(updateDetails, object : LoadDataCallback<List<TaskActionUpdateDetail>> {
            override fun onSuccess(data: List<TaskActionUpdateDetail>?) {
                if (data != null) {
                    Logger.i(TAG, "Successfully deleted task action detail(s) $data")
                    // The response carries the deleted update details rather than tasks.
                    useCaseCallback?.onSuccess(UseCaseResponse(TaskDeleteUseCaseResponse.newInstanceWithUpdateDetails(data)))
                } else {
                    Logger.e(TAG, "Failed to delete task action update detail(s) $updateDetails.")
                    useCaseCallback?.onFailure(Exception("No update detail deleted"))
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Failed to delete task action update detail(s). Count: ${updateDetails.size}")
                useCaseCallback?.onFailure(e)
            }
        })
    }

    /**
     * Collects each attachment's capturedLocation, skipping attachments that have none.
     */
    private fun getAddress(attachments: Collection<TaskAttachment>): MutableList<AddressEntity> {
        val addresses = mutableListOf<AddressEntity>()
        attachments.forEach {
            it.capturedLocation?.apply { addresses.add(this) }
        }
        return addresses
    }

    /**
     * Attachments come from the remarks, the form fields and task.attachments. Addresses come from
     * those attachments plus the task's captured mobile location and dispatch address. The lists
     * are not deduplicated, so an object reachable by two routes is passed twice.
     */
    private fun deleteAttachments(task: Task) {
        val attachments = getAttachments(task)
        val address = getAddress(attachments)
        task.attachments?.apply {
            address.addAll(getAddress(this))
            attachments.addAll(this)
        }

        task.capturedMobileLocation?.apply { address.add(this) }
        task.dispatchAddress?.apply { address.add(this) }

        // The call both returns a count and reports through the callback; the count is used only
        // in the debug log below.
        val deletedAddressCount = addressDataSource.delete(address, object : LoadDataCallback<Void> {
            override fun onSuccess(data: Void?) {
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error encountered while deleting address. $e")
            }
        })

        if (address.isNotEmpty())
            Logger.d(TAG, "Successfully deleted addresses related to task. Count: $deletedAddressCount of ${address.size}")

        attachmentDataSource.deleteAttachment(attachments, object : LoadDataCallback<Void> {

            override fun onSuccess(data: Void?) {
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error encountered while deleting attachments. $e")
            }


        })
    }

    /**
     * Remark attachments come first, then form-field attachments. A task without forms adds
     * nothing from forms and is only logged.
     */
    private fun getAttachments(task: Task): MutableList<TaskAttachment> {
        val result = mutableListOf<TaskAttachment>()

        task.remarks?.apply {
            result.addAll(getAttachmentsFromRemarks(this))
        }

        task.forms?.also {
            result.addAll(getAttachmentsFromFields(it))
        } ?: run {
            Logger.i(TAG, "Task has no form. Service Type: ${task.serviceTypeId}, Task: ${task.toLogString()}")
        }

        return result
    }

    /**
     * Fields without an attachment are skipped, and a form whose fields list is null contributes
     * nothing.
     */
    private fun getAttachmentsFromFields(forms: Collection<Form>): MutableList<TaskAttachment> {
        val attachments = mutableListOf<TaskAttachment>()
        forms.forEach { form ->
            if (form.fields == null) {
                Logger.i(TAG, "Form has no field. Form name: ${form.title}")
            } else {
                form.fields?.forEach { field ->
                    field.attachment?.also { attachments.add(it) }
                }
            }
        }

        return attachments
    }

    /**
     * Takes each remark's attachment, skipping remarks without one.
     */
    private fun getAttachmentsFromRemarks(remarks: Collection<Remark>): MutableList<TaskAttachment> {
        val attachments = mutableListOf<TaskAttachment>()
        remarks.forEach {
            it.attachment?.apply { attachments.add(this) }
        }

        return attachments
    }

    /**
     * File names are gathered from photo fields, remark attachments and task attachments into one
     * list. Signature photos are deleted separately by id and never enter that list.
     */
    private fun deleteImages(task: Task) {
        val images = mutableListOf<String>()

        getImageOnForms(task, images)
        getImageOnRemarks(task, images)
        getMediaOnAttachment(task, images)
        deleteSignaturePhotos(task)

        // The file delete is skipped when no names were found, so tasks without media cause no
        // file call.
        if (images.isNotEmpty()) {
            Logger.i(TAG, "Deleting images for ${task.taskNumber}. Count: ${images.size}")
            fileDataSource.delete(images, object : LoadDataCallback<List<String>> {
                override fun onSuccess(data: List<String>?) {
                    Logger.i(TAG, "Successfully deleted task images. Count: ${data?.size}")
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Failed to delete image(s).", e)
                }
            })
        }
    }

    // signature fields hold the id of their photo record as value
    private fun deleteSignaturePhotos(task: Task) {
        // Gathers ESIGNATURE fields across every form; a task without forms yields an empty list
        // and no photo deletes.
        val fields = task.forms?.flatMap {
            val fields = ArrayList<FormField>()
            it.fields?.apply {
                for (field in this) {
                    if (FieldType.ESIGNATURE.intValue == field.type) {
                        fields.add(field)
                    }
                }
            }
            fields
        } ?: listOf()

        // Values that don't parse as Int (null, empty or text) are skipped. A field value of "42"
        // leads to deletePhoto(42), with one call per field.
        fields.forEach { field ->
            field.value?.toIntOrNull()?.let { photoId ->
                photoDataSource.deletePhoto(photoId, object : LoadDataCallback<Void> {
                    override fun onSuccess(data: Void?) {
                        Logger.d(TAG, "Successfully deleted Photo of signature ${field.label}")

                    }

                    override fun onFailure(e: Exception) {
                        Logger.w(TAG, "Error encountered while trying to delete Photo of signature ${field.label}. $e")
                    }

                })
            }
        }
    }

    /**
     * Adds every non-null mobileFileName, including empty ones.
     */
    private fun getMediaOnAttachment(task: Task, images: MutableList<String>) {
        task.attachments?.forEach { attachment ->
            attachment.mobileFileName?.also {
                images.add(it)
            }
        }
    }

    /**
     * Unlike the form and task-attachment paths, empty file names are skipped here.
     */
    private fun getImageOnRemarks(task: Task, images: MutableList<String>) {
        task.remarks?.asSequence()?.mapNotNull { it.attachment }?.forEach { attachment ->
            attachment.mobileFileName?.also {
                if (it.isNotEmpty())
                    images.add(it)
            }
        }
    }

    /**
     * Only fields whose type equals FieldType.PHOTO count, and only their attachments'
     * mobileFileName is collected.
     */
    private fun getImageOnForms(task: Task, images: MutableList<String>) {
        task.forms?.also {

            it.forEach { form ->
                val photoFields = ArrayList<FormField>()
                form.fields?.apply {
                    for (field in this) {
                        if (FieldType.PHOTO.intValue == field.type) {
                            photoFields.add(field)
                        }
                    }
                }

                for (field in photoFields) {
                    field.attachment?.also { attachment ->
                        attachment.mobileFileName?.also {
                            images.add(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Each task gets its own address and attachment delete calls.
     */
    private fun deleteAttachments(tasks: List<Task>) {
        tasks.forEach {
            deleteAttachments(it)
        }
    }

    /**
     * Each task gets its own file and photo delete calls.
     */
    private fun deleteImages(tasks: List<Task>) {
        tasks.forEach {
            deleteImages(it)
        }
    }

    /**
     * Update details are deleted using the stub tasks, which need only their ids. The tasks are
     * then deleted by id, and images and attachments are cleaned up from the full tasks the data
     * source returns.
     */
    private fun deleteByStubs(tasks: List<Task>) {
        val updateDetailCal: LoadDataCallback<List<Task>> = object : LoadDataCallback<List<Task>> {
            override fun onSuccess(data: List<Task>?) {
                Logger.i(TAG, "Successfully deleted task action update detail. Count: ${data?.size}")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Failed to delete task action update detail for task stubs.", e)
            }
        }

        // This callback only logs; its result never reaches useCaseCallback.
        taskActionUpdateDetailDataSource.deleteByTask(tasks, updateDetailCal)
        taskDataSource.deleteByIds(tasks.map { it.mobileTaskId }, object : LoadDataCallback<List<Task>> {
            override fun onSuccess(data: List<Task>?) {
                data?.let {
                    deleteImages(it)
                    deleteAttachments(it)

                    Logger.i(TAG, "Successfully deleted task. Count: ${it.size}")
                    useCaseCallback?.onSuccess(UseCaseResponse(TaskDeleteUseCaseResponse.newInstance(it)))
                } ?: run {
                    // Unlike deleteByTask, null data counts as success with an empty response.
                    useCaseCallback?.onSuccess(UseCaseResponse(TaskDeleteUseCaseResponse.newInstance(emptyList())))
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Failed to delete task(s). Count: ${tasks.size}", e)
                useCaseCallback?.onFailure(e)
            }

        })
    }

    /**
     * View models supply only ids, so all cleanup relies on the tasks returned by deleteByIds.
     * This path deletes no update details.
     */
    private fun deleteByTaskViewModels(viewModels: List<TaskListItemViewModel>) {
        taskDataSource.deleteByIds(viewModels.map { it.mobileTaskId }, object : LoadDataCallback<List<Task>> {
            override fun onSuccess(data: List<Task>?) {
                data?.let {
                    deleteImages(it)
                    deleteAttachments(it)

                    Logger.i(TAG, "Successfully deleted task. Count: ${data.size}")
                    useCaseCallback?.onSuccess(UseCaseResponse(TaskDeleteUseCaseResponse.newInstance(it)))
                } ?: run {
                    // Null data is reported as success with an empty task list.
                    useCaseCallback?.onSuccess(UseCaseResponse(TaskDeleteUseCaseResponse.newInstance(emptyList())))
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Failed to delete task(s). Count: ${viewModels.size}", e)
                useCaseCallback?.onFailure(e)
            }
        })
    }

    /**
     * Each request part is handled on its own and in order: task, update details, task list, then
     * view models.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<TaskDeleteUseCaseRequest>) {
        val request = requestValues.requestValue
        // The guard fires only when task is null and both taskList and updateDetails are non-null
        // and empty. taskListViewModels is not part of this check, and a null list makes the guard
        // pass, leaving each branch below to skip itself.
        if (request.task == null && request.taskList?.isEmpty() == true && request.updateDetails?.isEmpty() == true) {
            useCaseCallback?.onFailure(Exception("Invalid request. No task to delete."))
            return
        }

        // Any exception thrown by the branches is reported as a failure instead of propagating to
        // the caller.
        try {
            request.task?.apply {
                deleteByTask(this)
            }

            request.updateDetails?.let {
                if (it.isNotEmpty())
                    deleteByTaskUpdateDetail(it)
            }

            request.taskList?.let {
                if (it.isNotEmpty())
                    deleteByTask(it, request.isPurgingTriggered)
            }

            request.taskListViewModels?.let {
                if (it.isNotEmpty())
                    deleteByTaskViewModels(it)
            }

        } catch (e: Exception) {
            useCaseCallback?.onFailure(e)
        }
    }

    companion object {
        /**
         * Produces "TaskDeleteUseCaseLegacy" as the log tag.
         */
        private val TAG = "${TaskDeleteUseCase::class.java.simpleName}Legacy"
    }
}
