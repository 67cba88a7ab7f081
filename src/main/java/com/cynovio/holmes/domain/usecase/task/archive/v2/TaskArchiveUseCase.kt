/*
 * Archives the tasks named by a request's update task models, but only when a history retention
 * period is set. For each model with a mobile task id, executeUseCase looks the task up through a
 * callback. archive then marks it done, saves it, builds and stores an archive record, and deletes
 * the live task; after that the model itself is deleted. archive blocks the calling thread with
 * runBlocking while it awaits these steps. The shared LoadTaskUseCase.currentTask is replaced with
 * the archived copy when its mobile id matches.
 */
package com.cynovio.holmes.domain.usecase.task.archive.v2

import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.UpdateTaskModelDataSource
import com.cynovio.holmes.domain.usecase.task.archive.TaskArchiveUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.load.v2.LoadTaskUseCase
import com.cynovio.holmes.domain.usecase.task.toInfo
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.taskarchive.data.source.TaskArchiveDataSource
import com.cynovio.holmes.taskarchive.domain.util.TaskArchiveCreator
import com.cynovio.holmes.util.DateTimeUtil
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking

class TaskArchiveUseCase(private val settingsDataSource: SettingsDataSource,
                         private val taskDataSource: TaskDataSource,
                         private val taskArchiveCreator: TaskArchiveCreator = TaskArchiveCreator(),
                         private val taskArchiveRepo: TaskArchiveDataSource,
                         private val updateTaskModelDataSource: UpdateTaskModelDataSource)
    : UseCase<UseCaseRequest<TaskArchiveUseCaseRequest>, UseCaseResponse<Void>>() {

    companion object {
        private val TAG = TaskArchiveUseCase::class.java.simpleName
    }

    /**
     * The task is saved before the archive record is built, so the saved copy already carries the
     * Done status and the prepared fields. An exception from saving, archive creation or archive
     * storage is passed to onFailure, and the live task is then not deleted.
     */
    private fun archive(task: Task) {
        task.syncStatus = Task.SyncStatus.Done
        prepareTaskForArchiving(task)

        runBlocking {
            try {
                taskDataSource.saveTaskSuspending(task)

                // Without this swap the shared current task would keep the copy from before
                // archiving when it refers to the same mobile task.
                val currentTask = LoadTaskUseCase.currentTask
                if (currentTask != null && currentTask.mobileTaskId == task.mobileTaskId) {
                    LoadTaskUseCase.currentTask = task
                }

                val createArchiveAsync = taskArchiveCreator.createArchiveAsync(task.toInfo())
                val archive = createArchiveAsync.await()

                taskArchiveRepo.createTaskArchiveAsync(archive).await()

                // The delete is not awaited, and its outcome is only logged, so a failed delete
                // still leads to onSuccess below.
                taskDataSource.deleteAsync(task).invokeOnCompletion {
                    if (it == null) {
                        Logger.d(TAG, "Delete succeeded for task: ${task.taskNumber}")
                    } else if (it is CancellationException) {
                        Logger.i(TAG, "Delete cancelled for task: ${task.taskNumber}")
                    } else {
                        Logger.e(TAG, "Delete failed for task: ${task.taskNumber}", it)
                    }
                }

                useCaseCallback?.onSuccess()

            } catch (ex: Exception) {
                useCaseCallback?.onFailure(ex)
            }
        }
    }

    /**
     * Deletes every update task model stored under this mobile task id; the count or the failure
     * is only logged.
     */
    private fun deleteUpdateTaskModel(updateTaskModel: UpdateTaskModel) {

        updateTaskModelDataSource.deleteByTaskMobileId(updateTaskModel.mobileTaskId, object: LoadDataCallback<Int> {
            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Failed to delete Update Task Model: ${updateTaskModel.mobileTaskId}")
            }

            override fun onSuccess(deleteCount: Int?) {
                Logger.i(TAG, "Successfully deleted ($deleteCount) Update Task Models for mobile task ids :" + updateTaskModel.mobileTaskId)
            }

        })

    }

    /**
     * Changes the given task in place and returns the same instance. The id is cleared, and the
     * task's flags and dates are set for its archived state.
     */
    private fun prepareTaskForArchiving(task: Task): Task {
        task.id = null
        task.isPendingSubmit = false
        task.isReadyForSync = false
        task.archiveDate = Date()
        val util = DateTimeUtil
        task.submittedDate = util.toMobileDateFormat(Date())

        var dateCreated: Date? = null
        if (task.dateCreated != null) {
            dateCreated = util.parseDate(task.dateCreated!!)
        }

        // If dateCreated is absent or parseDate returns null, the stored string is kept unchanged.
        // Otherwise it is rewritten in MOBILE_DATE_FORMAT.
        if (dateCreated != null) {
            task.dateCreated = util.MOBILE_DATE_FORMAT.format(dateCreated)
        } else {
            task.dateCreated = task.dateCreated
        }

        return task
    }

    /**
     * A null list reports failure. An empty list, or a retention period of zero or less, reports
     * success without archiving anything.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<TaskArchiveUseCaseRequest>) {
        val updateTaskModels = requestValues.requestValue.updateTaskModels
        if (updateTaskModels != null) {
            for (updateTaskModel in updateTaskModels) {
                val mobileId = updateTaskModel.mobileTaskId

                // only archive when a history retention period is configured
                if (settingsDataSource.mobileHistoryRetentionDaysBeforePurge > 0 && mobileId != null) {
                    taskDataSource.findByTaskId(mobileId, object: LoadDataCallback<Task> {
                        override fun onSuccess(response: Task?) {
                            // When no task is found, nothing is archived and the update task model
                            // is kept.
                            if (response != null) {
                                archive(response)
                                // This runs even when archive failed, because archive catches its
                                // own exceptions.
                                deleteUpdateTaskModel(updateTaskModel)
                            }
                        }

                        override fun onFailure(e: Exception) {
                            Logger.e(TAG, "Error encountered while finding task for archiving. Mobile Task Id: $mobileId", e)
                        }
                    })

                }
            }

            useCaseCallback?.onSuccess(null)

        } else {
            useCaseCallback?.onFailure(RuntimeException("Update task models is null"))
        }
    }
}
