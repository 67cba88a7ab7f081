/*
 * Handles the result of downloading one batch of task stubs. On failure the whole batch is counted
 * in the use case's shared numOfTasksDownloadedWithErrors and the downloader is asked to run its
 * next download request. On success the downloaded tasks are acknowledged through the task data
 * source using the downloader's formatted task ids. A failed acknowledgement is handled the same
 * way as a failed download, and a successful one hands both lists to createOrUpdateTasks.
 */
package com.cynovio.holmes.domain.usecase.task.download.v2

import com.cynovio.holmes.api.model.AssignedTasksPost
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.AcknowledgeTask
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.taskstub.domain.model.TaskStub

class ExecuteDownloadRequestCallback(private val downloader: TaskDownloadUseCase.BatchTaskDownloader,
                                     private val batchOfTasksForDownload: List<TaskStub>) : LoadDataCallback<List<Task>> {

    override fun onFailure(e: Exception) {
        Logger.e(TaskDownloadUseCase.TAG, "Error downloading task: " + e.message)
        //If we failed to download a task, we shouldn't terminate everything. Proceed to download other things instead.
        downloader.useCase.numOfTasksDownloadedWithErrors += batchOfTasksForDownload.size
        downloader.executeDownloadRequest()
    }

    override fun onSuccess(tasksDownloaded: List<Task>?) {
        // A null result returns here without counting errors and without calling
        // executeDownloadRequest.
        if (tasksDownloaded == null) return
        Logger.i(TaskDownloadUseCase.TAG, "End TaskDownload, total no. of tasks = " + tasksDownloaded.size)

        val taskToAcknowledge = AssignedTasksPost(downloader.formatTaskIds(tasksDownloaded))
        downloader.useCase.taskDataSource.acknowledgeDispatchTask(taskToAcknowledge,
                object : LoadDataCallback<List<AcknowledgeTask>> {
                    override fun onFailure(e: Exception) {
                        Logger.e(TaskDownloadUseCase.TAG, "Failed to acknowledge task " + taskToAcknowledge.taskIds)
                        // Errors are counted by the number of stubs requested, not by the number
                        // of tasks actually downloaded.
                        downloader.useCase.numOfTasksDownloadedWithErrors += batchOfTasksForDownload.size
                        downloader.executeDownloadRequest()
                    }

                    override fun onSuccess(acknowledgedTasks: List<AcknowledgeTask>?) {
                        if (acknowledgedTasks != null) {
                            downloader.createOrUpdateTasks(acknowledgedTasks, tasksDownloaded)
                        } else {
                            val ids = tasksDownloaded.map { it.taskNumber }
                            Logger.e(TaskDownloadUseCase.TAG, "Task(s) $ids were not acknowledged.")
                        }
                    }
                })
    }
}
