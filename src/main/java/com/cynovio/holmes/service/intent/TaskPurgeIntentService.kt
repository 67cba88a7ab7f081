/*
 * Deletes archived tasks according to the retention days setting. That setting selects either
 * every archived task or only those found with a cutoff date, and the resulting list goes to the
 * delete use case. Both the lookup and the deletion report through callbacks, so failures only
 * reach the log. The companion starts the service only while the app has focus.
 */
package com.cynovio.holmes.service.intent

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseResponse
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.service.ServiceInvoker
import com.cynovio.holmes.util.InjectionCore
import java.util.Calendar
import java.util.Date

class TaskPurgeIntentService : IntentService(TAG) {
    private val context: Context
    private val settingsPreferences: SettingsDataSource

    /**
     * May be null from the injector; when it is, both lookups are skipped and nothing is purged.
     */
    private val taskDataSource: TaskDataSource?
    private val useCaseHandler: UseCaseHandler
    private val taskDeleteUseCase: UseCase<UseCaseRequest<TaskDeleteUseCaseRequest>, UseCaseResponse<TaskDeleteUseCaseResponse>>

    init {
        this.context = this
        settingsPreferences = SettingsLocalDataSource.instance

        taskDataSource = InjectionCore.provideTaskDataSource(this)
        useCaseHandler = InjectionCore.provideUseCaseHandler()
        taskDeleteUseCase = InjectionCore.provideTaskDeleteUseCase(this)
    }

    override fun onHandleIntent(intent: Intent?) {
        Logger.d(TAG, "Start [TaskPurgeIntentService]")
        val daysBeforePurge = settingsPreferences.mobileHistoryRetentionDaysBeforePurge

        // Negative retention values take the else branch, where subtracting a negative count moves
        // the cutoff forward instead of back.
        if (daysBeforePurge == 0) { // Purge all archived task
            Logger.d(TAG, "Mobile purging retention days is 0. Purging all archived task")
            taskDataSource?.findAllArchivedTask(object : LoadDataCallback<List<Task>> {
                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Task purging not performed. Error while finding task to archive.", e)
                }

                override fun onSuccess(tasks: List<Task>?) {
                    deleteTasks(tasks)
                }
            })
        } else {
            // For example, 30 retention days move the cutoff 30 calendar days back from now and
            // keep the current time of day.
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            calendar.add(Calendar.DATE, -daysBeforePurge)

            taskDataSource?.findAllArchivedTask(calendar.time, object : LoadDataCallback<List<Task>> {
                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Task purging not performed. Error while finding task to archive.", e)
                }

                override fun onSuccess(tasks: List<Task>?) {
                    // This check only gates the log line; deleteTasks repeats the same null and
                    // empty check.
                    if (tasks != null && !tasks.isEmpty()) {
                        Logger.d(TAG, "Purging all task(s) archived before ${calendar.time}.")
                        deleteTasks(tasks)
                    }
                }
            })
        }
    }

    private fun deleteTasks(tasks: List<Task>?) {
        if (tasks != null && !tasks.isEmpty()) {
            val request = TaskDeleteUseCaseRequest.newInstance(tasks, true)
            // The outcome arrives only through the callback: a failure is logged, and a success
            // logs the number of tasks in the response.
            useCaseHandler.execute(taskDeleteUseCase, UseCaseRequest(request),
                    object : UseCaseCallback<UseCaseResponse<TaskDeleteUseCaseResponse>> {
                        override fun onFailure(error: Exception) {
                            Logger.e(TAG, "Error while purging task.", error)
                        }

                        override fun onSuccess(response: UseCaseResponse<TaskDeleteUseCaseResponse>?) {
                            // size stays 0 when the response, its value or its taskList is null,
                            // and nothing is logged in that case.
                            var size = 0
                            val responseValue = response?.responseValue
                            if (responseValue != null) {
                                size = responseValue.taskList?.size ?: 0
                            }

                            if (size > 0) {
                                Logger.i(TAG, "End [TaskPurgeIntentService]. Count: $size")
                            }
                        }
                    })
        }
    }

    companion object : ServiceInvoker {
        internal val TAG = TaskPurgeIntentService::class.java.simpleName

        override fun startServiceFrom(context: Context) {
            // The start is silently skipped while the app isn't in focus.
            if (SessionLocalDataSource.getInstance().isAppOnFocus) {
                val serviceIntent = Intent(context, TaskPurgeIntentService::class.java)
                context.startService(serviceIntent)
            }
        }
    }
}
