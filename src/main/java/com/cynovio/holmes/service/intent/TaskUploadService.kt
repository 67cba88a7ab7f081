/*
 * Uploads pending task updates in the background and turns the upload results into archive, purge,
 * unassignment and forbidden-task follow-ups, then schedules the next run. runInBackground starts
 * two upload use cases one after the other. The first reports to an anonymous callback that calls
 * handleTaskUpdateResult. The V2 use case reports to this class's own onSuccess and onFailure,
 * which also decide whether to reschedule. Runs are throttled by the companion's shared
 * lastSyncTimeTrigger, compared against backgroundSubmissionTime. The companion's startService
 * decides, under a lock on the companion object, whether to start now, replace a scheduled
 * PendingIntent, or do nothing.
 */
package com.cynovio.holmes.service.intent

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.local.DatabaseLockedException
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.domain.usecase.task.archive.TaskArchiveUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.delete.TaskDeleteUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.upload.TaskUploadUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.upload.v2.TaskUploadException
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.NotificationManager
import com.cynovio.holmes.util.TaskNotificationManager
import java.text.SimpleDateFormat

/**
 * A [TaskIntentService] that uploads task updates and archives, purges or
 * reports the results.
 */

class TaskUploadService

: TaskIntentService(TAG), UseCaseCallback<UseCaseResponse<TaskUploadUseCaseResponse>> {

    // Assigned in init from the application context; the lazy use cases below read it on first
    // access, which can only happen after init has run.
    private val context: Context
    // Built on first use through InjectionCore, so a run that archives nothing never creates it.
    private val taskArchiveUseCase: UseCase<UseCaseRequest<TaskArchiveUseCaseRequest>, UseCaseResponse<Void>> by lazy {
        InjectionCore.provideTaskArchiveUseCase(context)
    }
    private val taskDeleteUseCase: UseCase<UseCaseRequest<TaskDeleteUseCaseRequest>, UseCaseResponse<TaskDeleteUseCaseResponse>> by lazy {
        InjectionCore.provideTaskDeleteUseCase(context)
    }
    // Upload use case whose results go through handleTaskUpdateResult.
    private val taskUploadUseCase: UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<TaskUploadUseCaseResponse>> by lazy {
        InjectionCore.provideTaskUploadUseCase(context)
    }
    // Upload use case whose results go to this class's onSuccess and onFailure.
    private val taskUploadUseCaseV2: UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<TaskUploadUseCaseResponse>> by lazy {
        InjectionCore.provideTaskUploadUseCaseV2(context)
    }

    private val useCaseHandler: UseCaseHandler
    // Replaced with a new TaskNotificationManager for each forbidden update that gets a
    // notification.
    private var notificationManager: NotificationManager? = null

    init {
        context = LocationAwareApplication.context
        useCaseHandler = InjectionCore.provideUseCaseHandler()
    }

    // Archives update details asynchronously through the handler. An empty list returns before any
    // use case runs, so no TASK_ARCHIVED broadcast is sent for it.
    private fun archiveTaskActionUpdateDetails(taskActionUpdateDetails: List<TaskActionUpdateDetail>) {
        if (taskActionUpdateDetails.isEmpty()) {
            return
        }

        val taskArchiveUseCaseRequest = TaskArchiveUseCaseRequest()
        taskArchiveUseCaseRequest.taskActionUpdateDetails = taskActionUpdateDetails.toMutableList()
        useCaseHandler.execute(taskArchiveUseCase,
                UseCaseRequest(taskArchiveUseCaseRequest),
                object : UseCaseCallback<UseCaseResponse<Void>> {

                    override fun onFailure(e: Exception) {
                        // A DatabaseLockedException while the session is logged out is dropped
                        // silently; every other failure is logged with the affected task numbers.
                        if (!sessionPreferences.isLoggedIn && e is DatabaseLockedException) {
                            // a locked database while logged out is not logged
                            return
                        }
                        Logger.e(TAG, "Task archive failed. Task number = ${taskActionUpdateDetails.map { it.taskNumber }}. Error = $e", e)
                    }

                    override fun onSuccess(response: UseCaseResponse<Void>?) {
                        if (!taskActionUpdateDetails.isEmpty()) {
                            Logger.i(TAG, "Task archive successful. Task number = ${taskActionUpdateDetails.map { it.taskNumber }}")
                            sendBroadcast(TaskSyncUtil
                                    .createTaskSyncStatusIntent(TaskSyncChangeType.TASK_ARCHIVED))
                        }

                    }
                })

    }

    // Same flow as archiveTaskActionUpdateDetails, but for UpdateTaskModel lists from the V2
    // result, and it logs only counts.
    private fun archiveUpdateTaskModels(updateTaskModels: List<UpdateTaskModel>) {
        if (updateTaskModels.isEmpty()) {
            return
        }

        val taskArchiveUseCaseRequest = TaskArchiveUseCaseRequest()
        taskArchiveUseCaseRequest.updateTaskModels = updateTaskModels.toMutableList()
        useCaseHandler.execute(taskArchiveUseCase, UseCaseRequest(taskArchiveUseCaseRequest),
                object : UseCaseCallback<UseCaseResponse<Void>> {

                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Failed to archiveUpdateTaskModels ${updateTaskModels.size} UpdateTaskModel", e)
                    }

                    override fun onSuccess(response: UseCaseResponse<Void>?) {
                        if (!updateTaskModels.isEmpty()) {
                            Logger.i(TAG, "Task archiveUpdateTaskModels of ${updateTaskModels.size} UpdateTaskModel is successful")
                            sendBroadcast(TaskSyncUtil
                                    .createTaskSyncStatusIntent(TaskSyncChangeType.TASK_ARCHIVED))
                        }
                    }

                })
    }

    // Shared by both purge paths. On success the response is logged, but TASK_PURGED is broadcast
    // only if at least one returned update detail is online.
    private fun executeTaskDeleteUseCase(taskDeleteUseCaseRequest: TaskDeleteUseCaseRequest) {
        useCaseHandler.execute(taskDeleteUseCase,
                UseCaseRequest(taskDeleteUseCaseRequest),
                object : UseCaseCallback<UseCaseResponse<TaskDeleteUseCaseResponse>> {

                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Failed to delete task update details.", e)
                    }

                    override fun onSuccess(response: UseCaseResponse<TaskDeleteUseCaseResponse>?) {

                        // Example: updateDetails empty and updateModels holding two entries passes
                        // this check and logs, but the find below returns null, so no broadcast is
                        // sent.
                        if (response != null && (!response.responseValue.updateDetails.isNullOrEmpty() || !response.responseValue.updateModels.isNullOrEmpty())) {
                            Logger.d(TAG, "Successfully purged ${response.responseValue.updateDetails} TaskActionUpdateDetail(s).")
                            if (response.responseValue.updateDetails?.find { it.isOnline } != null) {
                                sendBroadcast(TaskSyncUtil
                                        .createTaskSyncStatusIntent(TaskSyncChangeType.TASK_PURGED))
                            }
                        }
                    }
                })
    }

    // A TaskUploadException that reports more pending updates does not reschedule; any other
    // exception, or one with no more updates, schedules a future run.
    private fun handleFailedRequest(exception: Exception) {
        if (exception is TaskUploadException) {
            if (!exception.hasMoreUpdates) {
                reschedule()
            }
        } else {
            reschedule()
        }
    }

    // Results from the first upload use case. Unassigned tasks are purged first and then
    // announced, with the same list used for both steps.
    private fun handleTaskUpdateResult(responseValue: TaskUploadUseCaseResponse) {
        archiveTaskActionUpdateDetails(responseValue.taskActionUpdatesForArchiving)
        purgeTaskByTaskActionUpdateDetails(responseValue.taskActionUpdateDetailsForPurging)
        purgeTaskByTaskActionUpdateDetails(responseValue.taskActionUpdateDetailsUnassignedTasks)
        notifyUserOfUnAssignedTaskByTaskActionUpdateDetail(responseValue.taskActionUpdateDetailsUnassignedTasks)
    }

    // V2 counterpart of handleTaskUpdateResult, working on UpdateTaskModel lists, and it also
    // reports forbidden updates.
    private fun handleTaskUpdateResultV2(responseValue: TaskUploadUseCaseResponse) {
        archiveUpdateTaskModels(responseValue.updateTaskModelForArchiving)
        purgeTaskByUpdateTaskModel(responseValue.updateTaskModelForPurging)
        purgeTaskByUpdateTaskModel(responseValue.updateTaskModelsUnassignedTasks)
        notifyUserOfUnAssignedTaskByUpdateTaskModels(responseValue.updateTaskModelsUnassignedTasks)
        notifyUserOfForbiddenResults(responseValue.forbiddenTaskActionUpdates)
    }

    // Sends one error notification per forbidden update that has a task, and only while
    // sessionPreferences.taskScreenId is non-blank.
    private fun notifyUserOfForbiddenResults(forbiddenTaskActionUpdates: List<TaskActionUpdateDetail>) {
        forbiddenTaskActionUpdates.forEach {
            val task = it.task
            if (task != null && !sessionPreferences.taskScreenId.isNullOrBlank()) {
                notificationManager =
                        TaskNotificationManager(context, (application as LocationAwareApplication).navigator)
                (notificationManager as TaskNotificationManager).sendErrorNotification("Error encountered in Task ${task.taskNumber}", "Task Error", task.mobileTaskId, task.taskNumber)
            }
        }
        // A single FORBIDDEN broadcast covers the whole list and is sent even when no notification
        // was shown.
        if (forbiddenTaskActionUpdates.isNotEmpty()) {
            sendBroadcast(TaskSyncUtil.createTaskSyncStatusIntent(TaskSyncChangeType.FORBIDDEN))
        }
    }

    // The broadcast payload is the list of task numbers turned into a string, for example "[12,
    // 15]".
    private fun notifyUserOfUnAssignedTaskByTaskActionUpdateDetail(taskActionUpdateDetails: List<TaskActionUpdateDetail>) {
        if (taskActionUpdateDetails.isEmpty()) {
            return
        }
        Logger.i(TAG, "Task removed from assigned $taskActionUpdateDetails")
        val taskNumber = taskActionUpdateDetails.map { it.taskNumber }
        if (taskNumber.isNotEmpty()) {
            sendBroadcast(TaskSyncUtil.createUnAssignTaskIntent(taskNumber.toString()))
        }
    }

    // Unlike the detail variant, the payload here is the toString of the whole model list.
    private fun notifyUserOfUnAssignedTaskByUpdateTaskModels(updateTaskModels: List<UpdateTaskModel>) {
        if (updateTaskModels.isEmpty()) {
            return
        }
        Logger.i(TAG, "Task removed from assigned: $updateTaskModels")
        sendBroadcast(TaskSyncUtil.createUnAssignTaskIntent(updateTaskModels.toString()))
    }

    // Empty lists skip the delete use case entirely.
    private fun purgeTaskByTaskActionUpdateDetails(taskActionUpdateDetails: List<TaskActionUpdateDetail>) {
        if (taskActionUpdateDetails.isEmpty()) {
            return
        }

        executeTaskDeleteUseCase(TaskDeleteUseCaseRequest.newInstanceWithUpdateDetails(taskActionUpdateDetails))
    }

    private fun purgeTaskByUpdateTaskModel(updateTaskModels: List<UpdateTaskModel>) {
        if (updateTaskModels.isEmpty()) {
            return
        }

        executeTaskDeleteUseCase(TaskDeleteUseCaseRequest.newInstanceWithUpdateTaskModels(updateTaskModels))
    }

    /**
     * Schedules the next run of this service.
     */
    private fun reschedule() {
        // runServiceInFuture returns the scheduled time, or null; the null branch is logged as the
        // user not being logged in online.
        val scheduledRunTime = runServiceInFuture(TaskUploadService::class.java)

        if (scheduledRunTime != null) {
            // The pattern has no time zone, so the logged time is in the device's default zone.
            val scheduledDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(scheduledRunTime)
            Logger.d(withTopic(TaskUploadService::class.simpleName ?: "", "task_sync"),
                    "TaskUploadService is now scheduled to run at $scheduledDate.")
        } else {
            Logger.d(withTopic(TaskUploadService::class.simpleName ?: "", "task_sync"), "user is not logged-in online")
        }
    }

    // Failure of the V2 upload only; failures of the first upload are logged by their own callback
    // and never reschedule.
    override fun onFailure(e: Exception) {
        handleFailedRequest(e)
        Logger.e(withTopic(TaskUploadService::class.simpleName ?: "", "task_sync"), "Error occurred while uploading task", e)
    }

    // Unregisters forceStopReceiver before the normal unbind handling.
    override fun onUnbind(intent: Intent): Boolean {
        unregisterReceiver(forceStopReceiver)
        return super.onUnbind(intent)
    }

    // Does nothing unless the session is logged in online. Upload is skipped when the last trigger
    // is too recent. Example: with backgroundSubmissionTime at 60000 and a trigger at elapsed time
    // 100000, a call at 130000 sees 30000 < 60000 and only logs.
    override fun runInBackground(intent: Intent?) {
        Logger.d(TAG, "Start runInBackground()")

        if (!SessionLocalDataSource.getInstance().isLoggedInOnline) {
            Logger.i(TAG, "User session is invalid.")
            return
        }

        if (SystemClock.elapsedRealtime() - lastSyncTimeTrigger >= backgroundSubmissionTime) {
            // Stamped before the use cases start, so a second call inside the window is skipped
            // while these uploads run.
            lastSyncTimeTrigger = SystemClock.elapsedRealtime()

            useCaseHandler.execute(taskUploadUseCase, object : UseCaseCallback<UseCaseResponse<TaskUploadUseCaseResponse>> {
                override fun onFailure(e: Exception) {
                    Logger.i(TAG, "Failed to upload task via TaskActionUpdateDetail. $e")
                }

                override fun onSuccess(response: UseCaseResponse<TaskUploadUseCaseResponse>?) {
                    if (response != null && response.responseValue != null) {
                        handleTaskUpdateResult(response.responseValue)
                    }
                }
            })
            // Both uploads are queued back to back without waiting for the first one to finish;
            // only this one drives rescheduling.
            useCaseHandler.execute(taskUploadUseCaseV2, this)
        } else {
            Logger.i(TAG, "Uploading of tasks did not proceed, previous upload is still in progress.")
        }
    }

    // A null response just reschedules. Otherwise statusChange == true routes the result to the
    // first handler and any other value to the V2 handler.
    override fun onSuccess(response: UseCaseResponse<TaskUploadUseCaseResponse>?) {
        Logger.d(withTopic(TaskUploadService::class.simpleName ?: "", "task_sync"), "Task upload completed")

        if (response == null) {
            reschedule()
        } else {
            if (response.responseValue.statusChange == true) {
                handleTaskUpdateResult(response.responseValue)
            } else {
                handleTaskUpdateResultV2(response.responseValue)
            }

            if (response.responseValue.hasMoreUpdates) {
                // When more updates remain, no run is scheduled; refreshing the timestamp keeps
                // runInBackground from uploading again until backgroundSubmissionTime has passed.
                lastSyncTimeTrigger = SystemClock.elapsedRealtime()
            } else {
                reschedule()
            }
        }
    }

    companion object {

        /**
         * Used both as the log tag and as the name passed to TaskIntentService.
         */
        internal val TAG = TaskUploadService::class.java.simpleName

        /**
         * Value of SystemClock.elapsedRealtime in milliseconds, shared by every instance and by
         * startService. Starting at 0 means the first run passes the throttle once elapsed time
         * reaches backgroundSubmissionTime.
         */
        var lastSyncTimeTrigger: Long = 0

        /**
         * Cancels the pending intent scheduled for this service.
         */
        private fun cancelCurrentPendingIntent(context: Context) {
            // Request code 0 with the same explicit intent matches the PendingIntent used for
            // scheduling, so this cancels that alarm target.
            PendingIntent.getService(context, 0, Intent(context,
                    TaskUploadService::class.java), PendingIntent.FLAG_UPDATE_CURRENT).cancel()
        }

        /**
         * With FLAG_NO_CREATE, getService returns null when no matching PendingIntent exists,
         * which means nothing is scheduled.
         */
        private fun hasNoPendingIntent(context: Context): Boolean {
            return PendingIntent.getService(context, 0,
                    Intent(context, TaskUploadService::class.java), PendingIntent.FLAG_NO_CREATE) == null
        }

        private fun startServiceImmediately(context: Context) {
            try {
                context.startService(Intent(context, TaskUploadService::class.java))
            } catch (e: IllegalStateException) {
                Logger.w(TAG, "Cannot start service.", e)
            }

        }

        /**
         * Checks run in a fixed order: logged out, then app in background, then no scheduled
         * intent (start now), then an expired or forced run (cancel the schedule and start now).
         * Otherwise the existing schedule is left in place.
         */
        fun startService(context: Context = LocationAwareApplication.context, force: Boolean) {
            synchronized(this@Companion) {
                if (SessionLocalDataSource.getInstance().isLoggedOut) {
                    Logger.w(TAG, "Cannot start service. User is logged out.")
                } else if (SessionLocalDataSource.getInstance().isAppInBackground) {
                    Logger.w(TAG, "Cannot start service. App is in background.")
                } else if (hasNoPendingIntent(context)) {
                    startServiceImmediately(context)
                } else if (hasExceededSubmissionTime(lastSyncTimeTrigger) || force) {
                    Logger.d(TAG,
                            "Cancelling expired pending intent. Starting new service")
                    cancelCurrentPendingIntent(context)
                    startServiceImmediately(context)
                } else {
                    Logger.d(TAG,
                            "Cannot start service. A pending intent is already scheduled.")
                }
            }
        }

        /**
         * Only cancels the scheduled PendingIntent; an instance that is already running is not
         * stopped here.
         */
        fun stopService(context: Context = LocationAwareApplication.context) {
            cancelCurrentPendingIntent(context)
        }

    }
}
