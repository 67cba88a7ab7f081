/*
 * Archives tasks whose action update details are online, once local history purging is enabled in
 * settings. For each qualifying detail in the request, it deletes the detail's status logs and
 * then the detail itself through their data sources, and hands the task to an archive helper. Both
 * deletes report only through callbacks that log, so a failed delete neither stops the loop nor
 * keeps the task from being archived. Success is reported once with null after every detail has
 * been visited.
 */
package com.cynovio.holmes.domain.usecase.task.archive

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskStatusLogDataSource
import com.cynovio.holmes.domain.usecase.task.TaskArchiveHelper
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

class TaskArchiveUseCase(
    private val settingsDataSource: SettingsDataSource
    , private val taskDataSource: TaskDataSource
    , private val taskStatusLogDataSource: TaskStatusLogDataSource
    , private val taskActionUpdateDetailDataSource: TaskActionUpdateDetailDataSource
) : UseCase<UseCaseRequest<TaskArchiveUseCaseRequest>, UseCaseResponse<Void>>() {

    companion object {
        val TAG = TaskArchiveUseCase::class.java.simpleName + "Legacy"
    }

    private val taskArchiveHelper: TaskArchiveHelper = TaskArchiveHelper()

    /**
     * Removes the status logs keyed by the detail's mobile id, then the detail itself; neither
     * result is returned to the caller.
     */
    private fun delete(detail: TaskActionUpdateDetail) {
        val task = detail.task

        // Built once so both log messages name the same task; it is null when the detail has no
        // task.
        val s = task?.toLogString()

        taskStatusLogDataSource.deleteByTaskActionId(detail.mobileId, object : LoadDataCallback<Void> {
            override fun onSuccess(v: Void?) {
                Logger.d(TAG, "Successfully deleted status logs for $s")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error occurred while deleting status logs for $s", e)
            }
        })

        taskActionUpdateDetailDataSource.delete(detail, object : LoadDataCallback<TaskActionUpdateDetail> {
            override fun onSuccess(detail: TaskActionUpdateDetail?) {
                Logger.d(TAG, "Successfully deleted task action update detail for $s")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error occurred while deleting task action update detail for $s", e)
            }
        })
    }

    override fun executeUseCase(requestValues: UseCaseRequest<TaskArchiveUseCaseRequest>) {
        // A null detail list is treated as empty, so the loop is skipped and success is still
        // reported.
        for (detail in requestValues.requestValue.taskActionUpdateDetails ?: emptyList()) {
            val task = detail.task

            // A retention of 0 days skips every detail, so nothing is deleted or archived.
            if (detail.isOnline && task != null && settingsDataSource.mobileHistoryRetentionDaysBeforePurge > 0) {
                delete(detail)

                taskArchiveHelper.archive(task)
            }
        }

        useCaseCallback?.onSuccess(null)
    }
}
