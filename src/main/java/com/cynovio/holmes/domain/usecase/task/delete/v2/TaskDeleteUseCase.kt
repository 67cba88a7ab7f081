/*
 * Deletes tasks and the data stored with them: image files, signature photos, attachments,
 * addresses, snapshots and update task model records. executeUseCase checks the request, then runs
 * one delete path for each request field that is set: a single task, a task list, task list view
 * models, or update task models. Each path starts data-source calls with LoadDataCallback objects.
 * Failures in cleanup calls are only logged, while the outcome of the main task delete goes to
 * useCaseCallback. If several request fields are set, several paths run, and each of them reports
 * to useCaseCallback on its own.
 */
package com.cynovio.holmes.domain.usecase.task.delete.v2

import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.AddressDataSource
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.data.source.FileDataSource
import com.cynovio.holmes.data.source.PhotoDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskSnapshotDataSource
import com.cynovio.holmes.data.source.UpdateTaskModelDataSource
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseResponse
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

/**
 * Delete all task related data.
 */
class TaskDeleteUseCase (
        private val taskDataSource: TaskDataSource,
        private val fileDataSource: FileDataSource,
        private val taskSnapshotDataSource: TaskSnapshotDataSource,
        private val updateTaskModelDataSource: UpdateTaskModelDataSource,
        private val photoDataSource: PhotoDataSource,
        private val attachmentDataSource: AttachmentDataSource,
        private val addressDataSource: AddressDataSource
        ) : UseCase<UseCaseRequest<TaskDeleteUseCaseRequest>, UseCaseResponse<TaskDeleteUseCaseResponse>> () {

    override fun executeUseCase(requestValues: UseCaseRequest<TaskDeleteUseCaseRequest>) {
        val requestValue = requestValues.requestValue

        // The request is rejected only when all four conditions hold together. A null taskList or
        // updateDetails makes the whole condition false, so such a request goes on even if no path
        // below runs. taskListViewModels is not part of this check.
        if ((requestValue.task == null) && (requestValue.taskList?.isEmpty() == true)
                && (requestValue.updateDetails?.isEmpty() == true)
                && (requestValue.updateTaskModels == null)) {
            useCaseCallback?.onFailure(Exception("Invalid request. No task to delete."))
            return
        }

        // The catch only covers exceptions thrown while the paths are being started. Failures that
        // the data sources report through their callbacks reach useCaseCallback directly and never
        // pass through this catch.
        try {
            // deleteByTasks
            if (requestValue.task != null) {
                deleteByTask(requestValue.task!!)
            }

            // The isEmpty() == false test is false for both null and empty lists. It also
            // guarantees that deleteByTask(List) receives at least one element, which it needs
            // because it reads tasks[0].
            if (requestValue.taskList?.isEmpty() == false) {
                deleteByTask(requestValue.taskList!!)
            }

            if (requestValue.taskListViewModels?.isEmpty() == false) {
                deleteByTaskViewModels(requestValue.taskListViewModels!!)
            }

            // delete and record success
            if (requestValue.updateTaskModels?.isEmpty() == false) {
                deleteByUpdateTaskModel(requestValue.updateTaskModels!!)
            }
        } catch (e: Exception) {         // catches error on each delete tasks
            useCaseCallback?.onFailure(e)
        }
    }

    /**
     * Deletes by the mobile task ids carried in the update models. Snapshots, tasks and update
     * models are deleted by id, and images and attachments are taken from the Task objects that
     * deleteByIds returns.
     */
    private fun deleteByUpdateTaskModel(updateTaskModels: List<UpdateTaskModel>) {
        // remove duplicate
        val taskIdUniques = mutableSetOf<Int?>()
        val distinctModels = mutableListOf<UpdateTaskModel>()
        for (updateTaskModel in updateTaskModels) {
            if (taskIdUniques.add(updateTaskModel.mobileTaskId)) {    // ignore duplicate
                distinctModels.add(updateTaskModel)
            }
        }

        val taskIds = mutableListOf<Int>()
        for (updateTaskModel in distinctModels) {
            updateTaskModel.mobileTaskId?.let {
                taskIds.add(it)
            }
        }

        // The snapshot delete is started before the task delete, and its result is only logged.
        taskSnapshotDataSource.deleteByTaskMobileId(taskIds,
                object: LoadDataCallback<Void> {
                    override fun onSuccess(data: Void?) {
                        Logger.i(TAG, "Successfully deleted Task Snapshots")
                    }

                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Error encountered while deleting Task Snapshot", e)
                    }
                })

        taskDataSource.deleteByIds(taskIds,
                object: LoadDataCallback<List<Task>> {
                    override fun onSuccess(data: List<Task>?) {
                        if (data != null) {
                            // The files and attachments removed here come from the tasks returned
                            // by the data source. If nothing is returned, those files and
                            // attachments are left in place.
                            deleteImages(data)
                            deleteAttachments(data)

                            Logger.i(TAG, "Successfully deleted task. Count: ${data.size}")
                            // The response carries the full updateTaskModels list passed in,
                            // including duplicates and models with null ids, not distinctModels.
                            useCaseCallback?.onSuccess(UseCaseResponse(TaskDeleteUseCaseResponse
                                    .newInstanceWithUpdateModels(updateTaskModels)))
                        } else {
                            // A null result is still treated as success and reports an empty model
                            // list.
                            useCaseCallback?.onSuccess(UseCaseResponse(
                                    TaskDeleteUseCaseResponse.newInstanceWithUpdateModels(emptyList())))
                        }
                    }

                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Failed to delete task(s). Count: ${taskIds.size}", e)
                        useCaseCallback?.onFailure(e)
                    }
                })

        // Runs right after the task delete call is made, without waiting for its outcome.
        deleteUpdateTaskModels(taskIds)
    }

    /**
     * Deletes tasks by the view models' mobile ids, then cleans up images, attachments and
     * snapshots for each returned task. Update task models are not deleted in this path.
     */
    private fun deleteByTaskViewModels(tasks: List<TaskListItemViewModel>) {
        val taskIds = tasks.map { it.mobileTaskId }

        taskDataSource.deleteByIds(taskIds,
                object: LoadDataCallback<List<Task>> {
                    override fun onSuccess(data: List<Task>?) {
                        if (data != null) {
                            deleteImages(data)
                            deleteAttachments(data)

                            data.forEach { // clean up
                                deleteSnapshot(it)
                            }

                            Logger.i(TAG, "Successfully deleted task. Count: ${data.size}")
                            useCaseCallback?.onSuccess(UseCaseResponse(
                                    TaskDeleteUseCaseResponse.newInstance(data)))
                        } else {
                            // As with stubs, a null result counts as success with an empty task
                            // list.
                            useCaseCallback?.onSuccess(UseCaseResponse(
                                    TaskDeleteUseCaseResponse.newInstance(emptyList())))
                        }
                    }

                    override fun onFailure(e: Exception) {
                        useCaseCallback?.onFailure(e)
                    }
                })
    }

    /**
     * Returns early so that an empty id list never reaches the data source.
     */
    private fun deleteUpdateTaskModels(taskIds: List<Int>) {
        if (taskIds.isEmpty()) {
            return
        }

        updateTaskModelDataSource.deleteByTaskMobileId(taskIds,
                object: LoadDataCallback<Int> {
                    override fun onSuccess(data: Int?) {
                        Logger.i(TAG, "Successfully deleted ($data) Update Task Models :$taskIds")
                    }

                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Failed to delete Update Task Models: $taskIds")
                    }
                })
    }

    /**
     * Only the first task's forms decide the route for the whole list. If tasks[0].forms is null,
     * every task is treated as a stub and deleted by id. Otherwise every task's in-memory forms,
     * remarks and attachments are used for cleanup before the rows are deleted.
     */
    private fun deleteByTask(tasks: List<Task>) {
        Logger.d(TAG, "Deleting tasks. Count: ${tasks.size}")

        if (tasks[0].forms == null) {
            deleteByStubs(tasks)     // task stubs
        } else {
            // The cleanup reads fields of the Task objects held in memory, so it is started before
            // taskDataSource.delete.
            deleteImages(tasks)
            deleteAttachments(tasks)

            tasks.forEach { // clean up
                deleteSnapshot(it)
                deleteUpdateTaskModel(it)
            }

            taskDataSource.delete(tasks,
                    object: LoadDataCallback<List<Task>> {
                        override fun onSuccess(data: List<Task>?) {
                            if (data != null) {
                                Logger.i(TAG, "Successfully deleted task action detail. Count: ${data.size}")
                                useCaseCallback?.onSuccess(UseCaseResponse(
                                        TaskDeleteUseCaseResponse.newInstance(data)))
                            } else {
                                // On this path a null result counts as failure, unlike the stub
                                // and by-id paths, which report an empty success.
                                useCaseCallback?.onFailure(Exception(
                                        "Failed to delete task(s). Count: ${tasks.size}"))
                            }
                        }

                        override fun onFailure(e: Exception) {
                            useCaseCallback?.onFailure(e)
                        }
                    })
        }
    }

    /**
     * Cleans up one task from its in-memory data, then deletes it. A null result from the data
     * source is reported as a failure that names the task number.
     */
    private fun deleteByTask(task: Task) {
        deleteImages(task)
        deleteAttachments(task)
        deleteSnapshot(task)
        deleteUpdateTaskModel(task)

        taskDataSource.delete(task,
                object: LoadDataCallback<Task> {
                    override fun onSuccess(data: Task?) {
                        if (data != null) {
                            Logger.i(TAG, "Successfully deleted task. Task number: ${data
                                    .taskNumber}")
                            useCaseCallback?.onSuccess(UseCaseResponse(
                                    TaskDeleteUseCaseResponse.newInstance(data)))
                        } else {
                            useCaseCallback?.onFailure(Exception("Failed to delete task ${task
                                    .taskNumber}"))
                        }
                    }

                    override fun onFailure(e: Exception) {
                        useCaseCallback?.onFailure(e)
                    }
                })
    }

    /**
     * Stubs carry no forms, so snapshots and update models are removed by mobile id first. Images
     * and attachments are gathered from the full tasks that deleteByIds returns.
     */
    private fun deleteByStubs(tasks: List<Task>) {
        tasks.forEach { // clean up
            deleteSnapshot(it)
            deleteUpdateTaskModel(it)
        }
        val taskIds = tasks.map { it.mobileTaskId }
        taskDataSource.deleteByIds(taskIds,
                object: LoadDataCallback<List<Task>> {
                    override fun onSuccess(data: List<Task>?) {
                        if (data != null) {
                            deleteImages(data)
                            deleteAttachments(data)

                            Logger.i(TAG, "Successfully deleted task. Count: ${data.size}")
                            useCaseCallback?.onSuccess(UseCaseResponse(
                                    TaskDeleteUseCaseResponse.newInstance(data)))
                        } else {
                            useCaseCallback?.onSuccess(UseCaseResponse(
                                    TaskDeleteUseCaseResponse.newInstance(emptyList())))
                        }
                    }

                    override fun onFailure(e: Exception) {
                        useCaseCallback?.onFailure(e)
                    }
                })
    }

    /**
     * Collects file names from photo form fields, remark attachments and task attachments into one
     * list, and deletes them with a single file call. Signature photos are removed separately by
     * photo id. The file delete is skipped when no names were found, and its result is only
     * logged.
     */
    private fun deleteImages(task: Task) {
        val images: MutableList<String> = mutableListOf()
        getImageOnForms(task, images)
        getImageOnRemarks(task, images)
        getMediaOnAttachment(task, images)
        deleteSignaturePhotos(task)

        if (images.isNotEmpty()) {
            fileDataSource.delete(images,
                    object: LoadDataCallback<List<String>> {
                        override fun onSuccess(data: List<String>?) {
                            Logger.d(TAG, "Successfully deleted task images. Count: ${data
                                    ?.size}")
                        }

                        override fun onFailure(e: Exception) {
                            Logger.e(TAG, "Failed to delete image(s).", e)
                        }
                    })
        }
    }

    /**
     * Purge any e-Signature.
     */
    private fun deleteSignaturePhotos(task: Task) {
        // Only fields whose type equals FieldType.ESIGNATURE.intValue are used. The attachment's
        // mobileFileName is read as a numeric photo id, so a name that does not parse as an Int is
        // skipped.
        task.forms?.forEach { form ->
            form.fields?.filter {
                FieldType.ESIGNATURE.intValue == it.type
            }?.forEach { formField ->    // get table id
                formField.attachment?.mobileFileName?.toIntOrNull()?.let {
                    photoDataSource.deletePhoto(it,
                            object: LoadDataCallback<Void> {
                                override fun onSuccess(data: Void?) {
                                    Logger.d(TAG, "Successfully deleted Photo of signature "
                                            + "${formField.label}")

                                }

                                override fun onFailure(e: Exception) {
                                    Logger.w(TAG, "Error encountered while trying to delete " +
                                            "Photo of signature ${formField.label}. $e")
                                }
                            })
                }
            }
        }
    }

    private fun deleteSnapshot(task: Task) {
        // Deletes the task's snapshots by its mobile id. The outcome is only logged, so a failure
        // here does not stop the task delete.
        taskSnapshotDataSource.deleteByTaskMobileId(task.mobileTaskId,
                object: LoadDataCallback<Void> {
                    override fun onSuccess(data: Void?) {
                        Logger.i(TAG, "Successfully delete Snapshots of task: ${task
                                .taskNumber}")
                    }

                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Failed to delete Snapshots of task: ${task
                                .taskNumber}", e)
                    }
                })
    }

    private fun deleteUpdateTaskModel(task: Task) {
        // The count of deleted update task models passed to onSuccess is used only in the log
        // line.
        updateTaskModelDataSource.deleteByTaskMobileId(task.mobileTaskId,
                object: LoadDataCallback<Int> {
                    override fun onSuccess(data: Int?) {
                        Logger.i(TAG, "Successfully deleted ($data) Update Task Models of " +
                                "task :${task.taskNumber}")
                    }

                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Failed to delete Update Task Models of task: ${task
                                .taskNumber}")
                    }
                })
    }

    private fun deleteImages(tasks: List<Task>) {
        tasks.forEach {
            deleteImages(it)
        }
    }

    private fun getImageOnRemarks(task: Task, images: MutableList<String>) {
        // Tasks without remarks contribute no remark images.
        task.remarks?.forEach {
            val attachment = it.attachment
            if ((attachment != null) && (!attachment.mobileFileName.isNullOrEmpty())) {
                images.add(attachment.mobileFileName!!)
            }
        }
    }

    private fun getImageOnForms(task: Task, images: MutableList<String>) {
        // Tasks without forms contribute no form images.
        task.forms?.forEach { form ->
            form.fields?.filter {
                // Only PHOTO-type fields add file names here. A null mobileFileName is skipped,
                // but an empty one is still added, which differs from the remark check above.
                FieldType.PHOTO.intValue == it.type
            }?.forEach { formField ->
                if (formField.attachment != null) {
                    formField.attachment?.let {
                        it.mobileFileName?.let {
                            images.add(it)
                        }
                    }
                }
            }
        }
    }

    private fun getMediaOnAttachment(task: Task, images: MutableList<String>) {
        // Every task-level attachment with a non-null mobileFileName is added, whatever its type.
        task.attachments?.forEach {
            it.mobileFileName?.let {
                images.add(it)
            }
        }
    }

    private fun deleteAttachments(tasks: List<Task>) {
        tasks.forEach {
            deleteAttachments(it)
        }
    }

    /**
     * Gathers the attachments of remarks and of all form fields of any type, plus the task's own
     * attachments. The addresses are the captured locations of those attachments, plus the task's
     * captured mobile location and dispatch address.
     */
    private fun deleteAttachments(task: Task) {
        val attachments = getAttachments(task)
        val addresses = getAddress(attachments)

        if (task.attachments != null) {
            addresses.addAll(getAddress(task.attachments!!))
            attachments.addAll(task.attachments!!)
        }

        if (task.capturedMobileLocation != null) {
            addresses.add(task.capturedMobileLocation!!)
        }

        if (task.dispatchAddress != null) {
            addresses.add(task.dispatchAddress!!)
        }

        // The address delete is called even when the list is empty. Its return value is kept only
        // so the log line below can show it.
        val deletedAddressCount = addressDataSource.delete(addresses,
                object: LoadDataCallback<Void> {
                    override fun onSuccess(data: Void?) {

                    }

                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Error encountered while deleting address. $e")
                    }
                })

        // The log line is written only when there are addresses, but the delete above runs either
        // way.
        if (addresses.isNotEmpty()) {
            Logger.d(TAG, "Successfully deleted addresses related to task. Count: " +
                    "$deletedAddressCount of ${addresses.size}")
        }

        // The attachment rows are deleted in one call. Errors are logged, and the task delete
        // continues.
        attachmentDataSource.deleteAttachment(attachments,
                object: LoadDataCallback<Void> {
                    override fun onSuccess(data: Void?) {

                    }

                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Error encountered while deleting attachments. $e")
                    }
                })
    }

    /**
     * Returns a new mutable list so that callers can append the task's own addresses to it.
     * Attachments without a capturedLocation add nothing.
     */
    private fun getAddress(attachments: Collection<TaskAttachment>): MutableList<AddressEntity> {
        val result: MutableList<AddressEntity> = ArrayList()

        attachments.forEach {
            it.capturedLocation?.let {
                result.add(it)
            }
        }

        return result
    }

    /**
     * Field attachments are collected from every form field, not only photo fields. A task without
     * forms is logged, and only its remark attachments are returned.
     */
    private fun getAttachments(task: Task): MutableList<TaskAttachment> {
        val result: MutableList<TaskAttachment> = ArrayList()

        if (task.remarks != null) {
            result.addAll(getAttachmentsFromRemarks(task.remarks!!))
        }

        if (task.forms != null) {
            result.addAll(getAttachmentsFromFields(task.forms!!))
        } else {
            Logger.i(TAG, "Task has no form. Service Type: ${task.serviceTypeId}, Task: " +
                    task.toLogString())
        }

        return result
    }

    private fun getAttachmentsFromRemarks(remarks: Collection<Remark>): MutableList<TaskAttachment> {
        val result: MutableList<TaskAttachment> = ArrayList()

        remarks.forEach {
            it.attachment?.let {
                result.add(it)
            }
        }

        return result
    }

    private fun getAttachmentsFromFields(forms: Collection<Form>): MutableList<TaskAttachment> {
        val result: MutableList<TaskAttachment> = ArrayList()

        forms.forEach { form ->
            if (form.fields == null) {
                Logger.i(TAG, "Form has no field. Form name: ${form.title}")
            } else {
                form.fields?.forEach { formField ->
                    if (formField.attachment != null) {
                        result.add(formField.attachment!!)
                    }
                }
            }
        }

        return result
    }

    companion object {

        /**
         * The simple class name is used as the log tag in every Logger call in this class.
         */
        private val TAG = TaskDeleteUseCase::class.java.simpleName
    }
}
