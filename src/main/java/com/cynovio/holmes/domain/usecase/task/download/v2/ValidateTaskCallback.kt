/*
 * Sets each task's isValid by finding the task screen whose filters include the task's status and
 * passing that screen's type and URL to the downloader's isTaskValid. A query failure or null
 * screen list leaves every task unchanged. A task whose status has no matching screen, or whose
 * screen has no URL, keeps its previous isValid and is only logged.
 */
package com.cynovio.holmes.domain.usecase.task.download.v2

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen

class ValidateTaskCallback(private val downloader: TaskDownloadUseCase.BatchTaskDownloader,  private val tasksToCreate: List<Task>) : LoadDataCallback<List<TaskScreen>>  {

    override fun onFailure(e: Exception) {
        Logger.e(TaskDownloadUseCase.TAG, "Unable to validate task. Error while querying taskscreens", e)
    }

    override fun onSuccess(taskScreens: List<TaskScreen>?) {
        if(taskScreens == null) return
        tasksToCreate.forEach { task ->
            val taskScreen = taskScreens.firstOrNull {
                it.filters?.contains(task.taskStatus) == true
            }

            if (taskScreen == null || taskScreen.url == null) {
                Logger.e(TaskDownloadUseCase.TAG, "Unable to validate task. Cannot find task screen for status =" + task.taskStatus)
            } else {
                // The non-null assertion relies on the null URL case having been handled by the
                // branch above.
                task.isValid = downloader.isTaskValid(taskScreen.taskType, taskScreen.url!!, task)
            }
        }
    }
}
