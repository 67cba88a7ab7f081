package com.cynovio.holmes.domain.usecase.task.download.v2

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.BatchCreateException
import com.cynovio.holmes.domain.usecase.task.download.TaskDownloadResponseCode
import com.cynovio.holmes.domain.usecase.task.download.TaskDownloadUseCaseResponse
import com.cynovio.holmes.model.repo.Task

/**
 * Reports the result of inserting one batch of tasks; on success it saves snapshots of the batch
 * and tells the use case's callback.
 */
class CreateTasksCallback(private val downloader: TaskDownloadUseCase.BatchTaskDownloader,
                          private val tasks: List<Task>) : LoadDataCallback<List<Task>> {

    override fun onFailure(e: Exception) {
        // A batch insert failure carries its own list of failing tasks, so that list is logged
        // and counted as errors instead of every task number.
        if (e is BatchCreateException) {
            Logger.e(TaskDownloadUseCase.TAG, "Failed to insert tasks: " + e.taskWithErrors, e)
            downloader.useCase.numOfTasksDownloadedWithErrors += e.taskWithErrors.size
        } else {
            val taskNumberList = tasks.map { it.taskNumber }
            Logger.e(TaskDownloadUseCase.TAG, "Failed to insert tasks: $taskNumberList", e)
            downloader.useCase.numOfTasksDownloadedWithErrors += tasks.size
        }
    }

    override fun onSuccess(tasks1: List<Task>?) {
        // Null or empty means nothing was created: no snapshot is saved and the use case callback
        // is never told.
        if (tasks1.isNullOrEmpty()) return
        Logger.i(TaskDownloadUseCase.TAG, "Successfully created tasks. Tasks=" + tasks1.map { it.taskNumber })
        //With the tasks being successfully created, now we can proceed to create snapshots.
        downloader.useCase.taskSnapshotDataSource.save(tasks, TaskSnapshotCreateCallback())
        val useCaseResponse = TaskDownloadUseCaseResponse(TaskDownloadResponseCode.DownloadSuccess)
        //hasMoreTaskToDownload is always set to true here.
        useCaseResponse.hasMoreTaskToDownload = true
        // Counts only the tasks this insert returned, e.g. 3 of a batch of 5 gives 3.
        useCaseResponse.numOfTasksDownloadedWithSuccess = tasks1.size
        val listener = downloader.useCase.useCaseCallback
        listener?.onSuccess(UseCaseResponse(useCaseResponse))
    }
}
