/*
 * Downloads tasks for the session's agent through a use case, then deletes the tasks that the
 * download reports as no longer assigned and broadcasts their numbers. The service is itself the
 * download callback. onSuccess may broadcast completion, may show a toast for stub failures, runs
 * the deletion, and reschedules only when no more tasks remain. onFailure always reschedules.
 * runInBackground throttles downloads with the shared lastSyncTimeTrigger. The companion object
 * uses the same value to decide whether an existing pending intent has expired and should be
 * replaced by an immediate start.
 */
package com.cynovio.holmes.service.intent

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.SystemClock
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.download.TaskDownloadPermissionDeniedException
import com.cynovio.holmes.domain.usecase.task.download.TaskDownloadResponseCode
import com.cynovio.holmes.domain.usecase.task.download.TaskDownloadUseCaseResponse
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.InjectionCore
import java.text.SimpleDateFormat

/**
 * Intent service that downloads tasks and deletes tasks that are no longer assigned.
 * Broadcasts intents when downloading has completed and when tasks have been unassigned.
 *
 * The running of this service initially depends on a pending intent.
 * @see PendingIntent
 */
class TaskDownloadService : TaskIntentService(
        TaskDownloadService::class.java.simpleName), UseCaseCallback<UseCaseResponse<TaskDownloadUseCaseResponse>> {
    private val context = LocationAwareApplication.getContext()
    /**
     * Null when runInBackground gets a null intent. onSuccess compares it with == false, so null
     * and true both suppress the toast.
     */
    private var isAutomaticallyTriggered: Boolean? = false
    /**
     * The lazy delegates build the handler and the use cases on first use, after the service
     * exists, so the use cases can receive the service itself.
     */
    private val useCaseHandler: UseCaseHandler by lazy {
        InjectionCore.provideUseCaseHandler()
    }
    private val taskDownloadUseCase: UseCase<UseCaseRequest<String>, UseCaseResponse<TaskDownloadUseCaseResponse>> by lazy {
        InjectionCore.provideTaskDownloadUseCase(this@TaskDownloadService)
    }
    private val taskDeleteUseCase: UseCase<UseCaseRequest<TaskDeleteUseCaseRequest>, UseCaseResponse<TaskDeleteUseCaseResponse>> by lazy {
        InjectionCore.provideTaskDeleteUseCase(this@TaskDownloadService)
    }

    /**
     * Execute task delete.
     *
     * @param toBeDeletedTask a list of [Task] to be deleted
     */
    private fun deleteTasks(toBeDeletedTask: List<Task>) {
        // An empty list runs no use case and sends no unassign broadcast.
        if (toBeDeletedTask.isEmpty()) {
            return
        }
        val request = TaskDeleteUseCaseRequest.newInstance(toBeDeletedTask)
        useCaseHandler.execute(taskDeleteUseCase, UseCaseRequest(request), object : UseCaseCallback<UseCaseResponse<TaskDeleteUseCaseResponse>> {
            override fun onSuccess(response: UseCaseResponse<TaskDeleteUseCaseResponse>?) {
                val deletedTaskList = response?.responseValue?.taskList
                // The task numbers are sent as one string made by List.toString, such as "[12,
                // 15]". If the response or its list is null, the safe call yields null and the
                // string "null" is sent.
                sendBroadcast(TaskSyncUtil.createUnAssignTaskIntent(deletedTaskList?.map { it.taskNumber }.toString()))
            }

            override fun onFailure(error: Exception) {
                Logger.e(TAG, "Error deleting task by stubs.", error)
            }
        })
    }

    override fun onBind(intent: Intent): IBinder? {
        registerReceiver(forceStopReceiver, IntentFilter("com.cynovio.holmes.ACTION_FORCE_STOP"))
        return super.onBind(intent)
    }

    /**
     * Rescheduling comes first so the next run is scheduled whatever the error. Network and
     * permission-denied errors are logged as warnings with only a message or class name. Other
     * errors are logged with their stack trace.
     */
    override fun onFailure(error: Exception) {
        reschedule()
        if (error is NetworkException || error is TaskDownloadPermissionDeniedException) {
            Logger.w(TAG, "Error encountered in task download process: ${error.messageOrClassname()}")
        } else {
            Logger.e(TAG, "Error encountered in task download process: ${error.message}", error)
        }

    }

    override fun runInBackground(intent: Intent?) {
        isAutomaticallyTriggered = intent?.getBooleanExtra(EXTRA_AUTOMATICALLY_TRIGGERED, false)
        Logger.d(TAG, "Start runInBackground()")
        val agentId = sessionPreferences.agentId
        // A download starts only when the agent is known and at least backgroundSubmissionTime has
        // passed since the last trigger. For example, with a 60000 ms interval and a last trigger
        // at 100000, a call at 130000 is skipped. The trigger starts at 0, so the first run after
        // process start normally passes.
        if (agentId != null && SystemClock.elapsedRealtime() - lastSyncTimeTrigger >= TaskIntentService.backgroundSubmissionTime) {
            // The time is stamped before execute, so another start that arrives while this
            // download is in flight falls into the throttled branch.
            lastSyncTimeTrigger = SystemClock.elapsedRealtime()
            useCaseHandler.execute(taskDownloadUseCase, UseCaseRequest(agentId), this)
        } else if (agentId == null) {
            Logger.e(TAG, "AgentId is missing")
        } else {
            Logger.i(TAG, "Downloading of tasks did not proceed, pending downloading process is still in progress.")
        }

    }

    override fun onSuccess(response: UseCaseResponse<TaskDownloadUseCaseResponse>?) {
        val responseValue = response?.responseValue
        // A null response or value does nothing at all, including no rescheduling.
        if (responseValue != null) {
            if (responseValue.taskDownloadResponseCode.intValue == TaskDownloadResponseCode.DownloadSuccess.intValue) {
                // Completion is broadcast only when at least one task was downloaded and nothing
                // is pending deletion. When tasks are pending deletion, the unassign broadcast
                // from deleteTasks follows instead.
                if (responseValue.numOfTasksDownloadedWithSuccess > 0 && responseValue.tasksTobeDeleted.isEmpty()) {

                    //notify that downloading has completed
                    sendBroadcast(TaskSyncUtil.createTaskSyncStatusIntent(TaskSyncChangeType.DOWNLOAD_COMPLETED))
                }

            } else if (responseValue.taskDownloadResponseCode.intValue == TaskDownloadResponseCode.FailedStubDownload.intValue ||
                       responseValue.taskDownloadResponseCode.intValue == TaskDownloadResponseCode.NoStub.intValue) {
                // The toast is shown only for runs not flagged as automatic and only while the
                // network is available.
                if (HttpUtil.isNetworkAvailable() && isAutomaticallyTriggered == false) {
                    showToast(responseValue.taskDownloadResponseCode.stringValue)
                }
            }
            // Deletion runs for every response code, not only for a successful download.
            deleteTasks(toBeDeletedTask = responseValue.tasksTobeDeleted)
            // Refreshing the trigger time with no pending intent scheduled lets the next
            // startService call start immediately through the no-pending-intent branch.
            if (responseValue.hasMoreTaskToDownload) {
                //More tasks remain: do not reschedule, only update the trigger time
                lastSyncTimeTrigger = SystemClock.elapsedRealtime()
            } else {
                reschedule()
            }

        }
    }

    private fun reschedule() {
        // A null result is logged as the user not being logged in online. Otherwise the returned
        // time is formatted in the default time zone for the log.
        val nextScheduleTime = runServiceInFuture(TaskDownloadService::class.java)
        if (nextScheduleTime != null) {
            val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            Logger.d((TaskDownloadService::class.simpleName ?: "").withTopic("task_sync"), "${TaskDownloadService::class.java.simpleName} is now scheduled to run at ${dateTimeFormat.format(nextScheduleTime)}.")
        } else Logger.d((TaskDownloadService::class.simpleName ?: "").withTopic("task_sync"), "user is not logged-in online")
    }

    companion object {
        private val TAG = TaskDownloadService::class.java.simpleName
        /**
         * runInBackground reads this extra with a default of false.
         */
        private const val EXTRA_AUTOMATICALLY_TRIGGERED = "com.cynovio.holmes.EXTRA_AUTOMATICALLY_TRIGGERED"
        /**
         * Elapsed realtime of the last triggered download. Used to throttle downloads and to decide
         * whether a scheduled pending intent has expired.
         */
        var lastSyncTimeTrigger: Long = 0L

        private fun cancelCurrentPendingIntent(context: Context) {
            val service = Intent(context, TaskDownloadService::class.java)
            // The same intent and request code 0 are used in hasNoPendingIntent, so both refer to
            // the same pending intent. FLAG_UPDATE_CURRENT returns that intent, or creates one, so
            // that it can be cancelled.
            val pendingIntent = PendingIntent.getService(context, 0, service,
                    PendingIntent.FLAG_UPDATE_CURRENT)
            pendingIntent.cancel()
        }

        /**
         * Checks whether no [TaskDownloadService] pending intent is present.
         */
        private fun hasNoPendingIntent(context: Context): Boolean {
            // FLAG_NO_CREATE makes getService return null instead of creating the intent when none
            // matches.
            return PendingIntent.getService(context, 0,
                    Intent(context, TaskDownloadService::class.java),
                    PendingIntent.FLAG_NO_CREATE) == null
        }

        /**
         * Starts the service unless the user is logged out, the app is in background or a pending intent
         * is already scheduled. An expired pending intent is cancelled and the service is started right away.
         */
        fun startService(context: Context = LocationAwareApplication.getContext()
                         , automaticallyTriggered: Boolean? = true) {
            // The checks run in order: logout, then background, then a missing pending intent,
            // then expiry, so a logged-out or backgrounded app never starts even when the pending
            // intent has expired.
            if (SessionLocalDataSource.getInstance().isLoggedOut) {
                Logger.w(TAG, "Cannot start service. User is logged out.")
            } else if (SessionLocalDataSource.getInstance().isAppInBackground) {
                Logger.w(TAG, "Cannot start service. App is in background.")
            } else if (hasNoPendingIntent(context)) {
                startServiceImmediately(context, automaticallyTriggered)
            } else if (hasExceededSubmissionTime(lastSyncTimeTrigger)) {
                Logger.d(TAG, "Cancelling expired pending intent. Starting new service")
                // The stale pending intent is cancelled first, so the immediate run can schedule a
                // fresh one without meeting the old intent.
                cancelCurrentPendingIntent(context)
                startServiceImmediately(context, automaticallyTriggered)
            } else {
                Logger.d(TAG, "Cannot start service. A pending intent is already scheduled.")
            }
        }

        /**
         * Starts the service right away, passing whether it was triggered automatically.
         * @see startService
         */
        private fun startServiceImmediately(context: Context = LocationAwareApplication.getContext(),
                                            automaticallyTriggered: Boolean?) {
            val service = Intent(context, TaskDownloadService::class.java)
            // The flag rides on the intent, and runInBackground copies it into
            // isAutomaticallyTriggered for the toast decision.
            service.putExtra(EXTRA_AUTOMATICALLY_TRIGGERED, automaticallyTriggered)
            context.startService(service)
        }

        /**
         * Stops further runs by cancelling the current pending intent.
         */
        fun stopService(context: Context = LocationAwareApplication.getContext()) {
            // Only the scheduled pending intent is cancelled. A download already running is left
            // to finish.
            cancelCurrentPendingIntent(context)
        }
    }

}
