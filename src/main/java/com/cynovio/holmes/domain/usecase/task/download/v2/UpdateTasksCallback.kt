/*
 * After a task update finishes, saves snapshots of the tasks passed to the constructor. Both the
 * update failure and the snapshot outcome are only logged; no error counts or use case callback
 * are touched.
 */
package com.cynovio.holmes.domain.usecase.task.download.v2

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.Task

class UpdateTasksCallback(private val downloader: TaskDownloadUseCase.BatchTaskDownloader,
                          private val tasks: List<Task>) : LoadDataCallback<List<Task>> {

    override fun onFailure(e: Exception) {
        Logger.e(TaskDownloadUseCase.TAG, "Failed to update task", e)
    }

    override fun onSuccess(task: List<Task>?) {
        // A null update result skips snapshot creation entirely.
        if (task != null) {
            Logger.d(TaskDownloadUseCase.TAG, "Successfully updated tasks")
            // Snapshots are built from the constructor's task list, not from the list returned by
            // the update.
            downloader.useCase.taskSnapshotDataSource.save(tasks, object : LoadDataCallback<Void> {
                override fun onFailure(e: Exception) {
                    Logger.e(TaskDownloadUseCase.TAG, "Failed to create task snapshots", e)
                }

                override fun onSuccess(aVoid: Void?) {
                    Logger.i(TaskDownloadUseCase.TAG, "Successfully created task snapshots")
                }
            })
        }
    }
}
