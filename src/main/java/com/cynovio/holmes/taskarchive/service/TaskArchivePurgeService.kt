package com.cynovio.holmes.taskarchive.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.service.ServiceInvoker
import com.cynovio.holmes.taskarchive.domain.model.TaskArchive
import com.cynovio.holmes.taskarchive.domain.usecase.DeleteTaskArchiveUseCaseRequest
import com.cynovio.holmes.taskarchive.domain.usecase.createUseCaseRequest
import com.cynovio.holmes.util.InjectionCore

/**
 * Purge [TaskArchive] service.
 */
class TaskArchivePurgeService : IntentService(TAG) {

    /**
     * Invoker of service.
     */
    companion object : ServiceInvoker {
        private val TAG = TaskArchivePurgeService::class.java.simpleName

        override fun startServiceFrom(context: Context) {
            // The service is started only while the session reports the app as focused; otherwise
            // the call does nothing and no purge runs.
            if (SessionLocalDataSource.getInstance().isAppOnFocus) {
                context.startService(Intent(context, TaskArchivePurgeService::class.java))
            }
        }
    }

    // region Attributes
    /**
     * Settings preferences.
     */
    private val settingsPreferences: SettingsDataSource by lazy {
        // Resolved lazily, so the injection lookups run on the first onHandleIntent call rather
        // than when the service is constructed.
        InjectionCore.provideSettingsDataSource()
    }

    /**
     * Use case handler of service.
     */
    private val useCaseHandler: UseCaseHandler by lazy {
        InjectionCore.provideUseCaseHandler()
    }

    /**
     * Delete Task Archive use case.
     */
    private val deleteTaskArchive: UseCase<UseCaseRequest<DeleteTaskArchiveUseCaseRequest>,
        UseCaseResponse<List<TaskArchive>>> by lazy {
        // Its response carries a list of TaskArchive, whose size becomes the count logged at the
        // end of the purge.
        InjectionCore.provideDeleteTaskArchiveUseCase()
    }
    // endregion

    // region Methods
    /**
     * @see [IntentService.onHandleIntent]
     */
    override fun onHandleIntent(intent: Intent?) {
        // IntentService runs this on its worker thread, one intent at a time, so blocking work
        // here does not touch the main thread.
        Logger.d(TAG, "Start [TaskArchivePurgeService]")

        // Read fresh on each run, so a changed retention setting applies to the next purge without
        // restarting the service.
        val mobileHistoryRetentionDaysBeforePurge =
            settingsPreferences.mobileHistoryRetentionDaysBeforePurge

        // The retention day count is the only input to the delete request.
        val request = DeleteTaskArchiveUseCaseRequest.createUseCaseRequest(
            mobileHistoryRetentionDaysBeforePurge
        )

        // Execute purge.
        useCaseHandler.execute(deleteTaskArchive, request,
            { response ->
                val number = response?.getResponseValue()?.size ?: 0
                // The count is the size of the returned list, falling back to 0 when the response
                // or its value is null; three archives returned log "Count: 3".
                Logger.i(TAG, "End [TaskArchivePurgeService] Count: $number")
            },
            { failure ->
                Logger.e(TAG, "End [TaskArchivePurgeService] Failed", failure)
            }
        )
    }
    // endregion

}
