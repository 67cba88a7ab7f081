/*
 * Runs a use case that updates the display text of tasks, and broadcasts a finished action when
 * the use case reports at least one changed task. The intent's contents are ignored, so each start
 * runs the use case once. Receivers get the action by registering with the filter from
 * createTaskDisplayTextIntentFilter. startServiceFrom starts the service only while the session
 * reports the app on focus. Failures and empty results are only logged.
 */
package com.cynovio.holmes.service.intent

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.util.InjectionCore

class TaskDisplayTextUpdateService : IntentService(TaskDisplayTextUpdateService::class.java.name) {

    private val usecaseHandler: UseCaseHandler = InjectionCore.provideUseCaseHandler()
    /**
     * The use case takes no payload, so execute gets no request, and its response lists the tasks
     * whose display text changed.
     */
    private val updateTaskDisplayTextUseCase: UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<Task>>> =
            InjectionCore.provideUpdateTaskDisplayTextUseCase()

    override fun onHandleIntent(intent: Intent?) {
        usecaseHandler.execute(
                updateTaskDisplayTextUseCase,
                object : UseCaseCallback<UseCaseResponse<List<Task>>> {
                    override fun onFailure(error: Exception) {
                        Logger.e(TAG, "Error encountered while updating task display text", error)
                    }

                    override fun onSuccess(response: UseCaseResponse<List<Task>>?) {
                        val tasks = response?.responseValue
                        // A null response, a null value or an empty list all count as no change,
                        // so no broadcast is sent.
                        if (tasks.isNullOrEmpty()) {
                            Logger.d(TAG, "No changes in display text")
                            return
                        }
                        Logger.i(TAG, "Successfully updated task display text ${tasks.map {
                            it.toLogString()
                        }}")

                        //Send the message to update task UI immediately.
                        val taskUpdatedIntent = Intent()
                        // The same action string backs createTaskDisplayTextIntentFilter, so
                        // receivers registered with that filter get this intent, which carries no
                        // extras.
                        taskUpdatedIntent.action = ACTION_UPDATE_FINISHED
                        sendBroadcast(taskUpdatedIntent)
                    }
                }
        )
    }

    companion object {

        private val TAG = TaskDisplayTextUpdateService::class.java.simpleName
        private var ACTION_UPDATE_FINISHED = "com.cynovio.holmes.ACTION_UPDATE_FINISHED"

        fun createTaskDisplayTextIntentFilter(): IntentFilter {
            return IntentFilter(ACTION_UPDATE_FINISHED)
        }

        fun startServiceFrom(context: Context) {
            // When the app is not on focus, the call does nothing.
            if (SessionLocalDataSource.getInstance().isAppOnFocus) context.startService(Intent(context, TaskDisplayTextUpdateService::class.java))
        }
    }
}
