/*
 * Runs the local and remote steps of signing a user out. executeUseCase first resets sync state,
 * empties the TaskQueue and removes duplicate TaskActionUpdateDetail entries. It then calls the
 * web service only for a user-initiated logout, passing this object as the callback; any other
 * trigger goes straight to onSuccess. onSuccess and onFailure run the same teardown: null-task
 * cleanup, closing the DAO factories, clearing caches and logging the time. They differ only in
 * whether useCaseCallback gets success or the error.
 */
package com.cynovio.holmes.domain.usecase.auth

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.dao.DaoFactory
import com.cynovio.holmes.dao.auth.AuthDaoFactory
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskStatusLogDataSource
import com.cynovio.holmes.data.source.local.TemplateFieldLocalDataSource
import com.cynovio.holmes.data.source.local.TemplateLocalDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.domain.usecase.TaskQueue
import com.cynovio.holmes.domain.usecase.task.toEntity
import com.cynovio.holmes.model.TaskInfo
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.service.refdata.RefDataService

/**
 * Acts as both the use case and the LoadDataCallback<String> given to WebService.logout, so the
 * server's answer arrives in this class's own onSuccess or onFailure. Data-source results come
 * back through callbacks that only log, so a failed step never stops the steps after it.
 */
class LogoutUseCase(private val dao: DaoFactory,
                    private val authDao: AuthDaoFactory,
                    private val taskDataSource: TaskDataSource,
                    private val taskActionUpdateDetailDataSource: TaskActionUpdateDetailDataSource,
                    private val webService : WebService,
                    private val taskStatusLogDataSource: TaskStatusLogDataSource) :
        UseCase<UseCaseRequest<LogoutEvent.Trigger>, UseCaseResponse<Void>>(), LoadDataCallback<String> {

    /**
     * Created afresh in each executeUseCase and read with safe calls in onSuccess or onFailure, so
     * the logged time runs from the start of execution to the teardown. If a callback runs before
     * any execution, the time is logged as null.
     */
    var durationCalculator: DurationCalculator? = null


    /**
     * The three local steps run before the trigger is checked, so every kind of logout goes
     * through them.
     */
    public override fun executeUseCase(requestValues: UseCaseRequest<LogoutEvent.Trigger>) {

        durationCalculator = DurationCalculator()

        // Set pending flag to false.
        setPendingFlag()

        // Remove all queued task actions on logout
        TaskQueue.popAll()

        deleteDuplicateTaskActionUpdateDetails()

        // Only USER_INITIATED reaches the server. Other triggers reuse onSuccess(null) for the
        // local teardown, so the caller is told of success without a web call.
        if(LogoutEvent.Trigger.USER_INITIATED == requestValues.requestValue) {
            webService.logout(this)
        } else {
            onSuccess(null)
        }

    }

    /**
     * Keeps, for each taskNumber and action pair, the first TaskActionUpdateDetail in the order
     * find returns them, and deletes each later one together with its TaskStatusLog rows, matched
     * by mobileId. Example: entries T7/Start, T7/Start and T7/Finish give the keys "T7 - Start"
     * twice and "T7 - Finish"; only the second T7/Start is deleted.
     */
    private fun deleteDuplicateTaskActionUpdateDetails() {
            taskActionUpdateDetailDataSource.find(object: LoadDataCallback<List<TaskActionUpdateDetail>> {
                override fun onSuccess(value: List<TaskActionUpdateDetail>?) {
                    // A null or empty result leaves nothing to compare, so nothing is deleted.
                    if (value == null || value.isEmpty()) {
                        return
                    }

                    val taskActionUpdateDetailMap: MutableMap<String, TaskActionUpdateDetail> = HashMap()
                    for (actionUpdateDetail: TaskActionUpdateDetail in value) {
                        val taskActionUpdateDetailKey = actionUpdateDetail.taskNumber + " - " + actionUpdateDetail.action

                        // Only the first entry seen for a key is stored, so every repeat is
                        // counted as a duplicate of that first one.
                        if (taskActionUpdateDetailMap[taskActionUpdateDetailKey] == null) {
                            taskActionUpdateDetailMap[taskActionUpdateDetailKey] = actionUpdateDetail
                        } else {
                            taskActionUpdateDetailDataSource.delete(actionUpdateDetail, object: LoadDataCallback<TaskActionUpdateDetail> {
                                override fun onSuccess(value: TaskActionUpdateDetail?) {
                                    Logger.i(TAG, "Successfully deleted duplicate TaskActionUpdateDetail: $taskActionUpdateDetailKey")
                                    // Status logs are removed only after the detail's delete
                                    // reports success; a failed delete leaves its logs in place.
                                    taskStatusLogDataSource.deleteByTaskActionId(actionUpdateDetail.mobileId, object: LoadDataCallback<Void> {
                                        override fun onFailure(e: Exception) {
                                            Logger.e(TAG, "Failed to delete TaskStatusLog", e)
                                        }

                                        override fun onSuccess(value: Void?) {
                                            Logger.i(TAG, "Successfully delete duplicate TaskStatusLog with TaskActionId: ${actionUpdateDetail.mobileId}")
                                        }

                                    })
                                }

                                override fun onFailure(e: Exception) {
                                    Logger.e(TAG, "Failed to delete duplicate TaskActionUpdateDetails", e)
                                }

                            })
                        }
                    }
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Failed to retrieve list of TaskActionUpdateDetails", e)
                }

            })
    }

    /**
     * Undoes in-progress sync state in two separate queries. Details returned by find(true) get
     * isPending false and a Ready task, and every task from findAllTasksForSyncing is set to
     * Ready. A failure in one query is only logged and does not skip the other.
     */
    private fun setPendingFlag() {
        taskActionUpdateDetailDataSource.find(true, object : LoadDataCallback<List<TaskActionUpdateDetail>> {
            override fun onSuccess(value: List<TaskActionUpdateDetail>?) {
                if (value != null && value.isNotEmpty()) {
                    Logger.i(TAG, "Setting pending sync flag of ${value.size} TaskActionUpdateDetail(s) to false")
                    setPendingFlag(value, false)
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error occurred while resetting pending flag for TaskActionUpdateDetail to false", e)
            }
        })

        taskDataSource.findAllTasksForSyncing(object : LoadDataCallback<List<TaskInfo>> {

            override fun onSuccess(value: List<TaskInfo>?) {
                // A null list is skipped, while an empty one only logs a count of 0.
                if (value != null) {
                    Logger.i(TAG, "Setting pending sync flag of ${value.size} Task(s) to false")

                    value.forEach {
                        // The status is set on the TaskInfo before conversion, so the value passed
                        // to toEntity already holds Ready.
                        it.setSyncStatus(Task.SyncStatus.Ready)

                        updateNoCascade(it.toEntity())
                    }
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error occurred while resetting pending flag for Task to false", e)
            }
        })
    }

    /**
     * Applies the single-item overload to each entry in list order; an empty list does nothing.
     */
    private fun setPendingFlag(dataList: List<TaskActionUpdateDetail>, pending: Boolean) {
        dataList.forEach {
            setPendingFlag(it, pending)
        }
    }

    /**
     * Maps pending true to Started and false to Ready for the linked task and updates that task
     * without cascade. It then saves the detail with its new isPending value. A detail with no
     * task still has its flag changed and saved.
     */
    private fun setPendingFlag(data: TaskActionUpdateDetail, pending: Boolean) {
        val task = data.task

        if (task != null) {
            task.syncStatus = if (pending) Task.SyncStatus.Started else Task.SyncStatus.Ready

            updateNoCascade(task)
        }

        data.isPending = pending

        saveTaskActionUpdateDetail(data)
    }


    private fun deleteSynchedTask(pendingTasks: List<Task>) {
        taskActionUpdateDetailDataSource.find(object : LoadDataCallback<List<TaskActionUpdateDetail>> {
            override fun onSuccess(value: List<TaskActionUpdateDetail>?) {
                if (value != null && value.isNotEmpty()) {
                    deleteSynchedTask(pendingTasks, value)
                    return
                }

                Logger.w(TAG, "Deleting lingering synched tasks. Count: " + pendingTasks.size)
                taskDataSource.delete(pendingTasks, DeleteOrphanedTaskCallback())
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Cannot proceed with deletion of orphaned task. Error occurred while querying all pending TaskActionUpdateDetails.", e)
            }
        })
    }

    // Deletes only the tasks that no TaskActionUpdateDetail refers to.
    private fun deleteSynchedTask(pendingTasks: List<Task>, taskActionUpdateDetails: List<TaskActionUpdateDetail>) {
        val checkedDupe = mutableListOf<Task>()
        pendingTasks.forEach { t ->
            var isNewTask = true
            taskActionUpdateDetails.forEach {
                if (it.task == null || t.mobileTaskId != it.task?.mobileTaskId) {
                    isNewTask = isNewTask && true
                } else {
                    isNewTask = isNewTask && false
                }
            }

            if (isNewTask) {
                checkedDupe.add(t)
            }
        }

        Logger.w(TAG, "Deleting lingering synched tasks. Count:${pendingTasks.size}")
        taskDataSource.delete(checkedDupe, DeleteOrphanedTaskCallback())
    }

    /**
     * Persists one detail; success or failure is only logged, keyed by its taskNumber.
     */
    private fun saveTaskActionUpdateDetail(taskActionUpdateDetail: TaskActionUpdateDetail) {
        taskActionUpdateDetailDataSource.saveTaskActionUpdateDetail(taskActionUpdateDetail, object : LoadDataCallback<TaskActionUpdateDetail> {

            override fun onSuccess(result: TaskActionUpdateDetail?) {
                Logger.d(TAG, "Successfully saved TaskActionUpdateDetail for ${taskActionUpdateDetail.taskNumber}")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error while saving TaskActionUpdateDetail for ${taskActionUpdateDetail.taskNumber}", e)
            }
        })
    }

    /**
     * Saves through updateNoRecurse; the result is only logged.
     */
    private fun updateNoCascade(task: Task) {
        taskDataSource.updateNoRecurse(task, object : LoadDataCallback<Task> {
            override fun onSuccess(result: Task?) {
                Logger.d(TAG, "Successfully saved task ${task.toLogString()}")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Failed to save task ${task.toLogString()}", e)
            }
        })
    }

    /**
     * Receives the web logout result, but the String value is not used. The teardown runs in the
     * order shown: it requests deletion of entries with a null task, closes both DAO factories,
     * clears the template, template-field and reference-data caches, and only then reports success
     * to the caller.
     */
    override fun onSuccess(value: String?) {

        taskActionUpdateDetailDataSource.deleteOnlineTaskActionUpdateDetailWithNullTask(object: LoadDataCallback<Void> {
            override fun onSuccess(value: Void?) {
                Logger.i(TAG, "Deletion of TaskActionUpdateDetail with null task completed.")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG,"Error encountered during deletion of TaskActionUpdateDetail with null task", e)
            }

        })

        authDao.close()
        dao.close()

        TemplateLocalDataSource.clearCache()
        TemplateFieldLocalDataSource.clearCache()
        RefDataService.clearRefDataQueryCache()

        Logger.d("PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator?.end()?.getFormattedTime()}")
        useCaseCallback?.onSuccess(null)
    }

    /**
     * Runs the same teardown as onSuccess, so local state is cleared even when the server call
     * fails. The web error is then logged and passed to useCaseCallback instead of a success.
     */
    override fun onFailure(e: Exception) {

        taskActionUpdateDetailDataSource.deleteOnlineTaskActionUpdateDetailWithNullTask(object: LoadDataCallback<Void> {
            override fun onSuccess(value: Void?) {
                Logger.i(TAG, "Deletion of TaskActionUpdateDetail with null task completed.")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG,"Error encountered during deletion of TaskActionUpdateDetail with null task", e)
            }

        })

        authDao.close()
        dao.close()

        TemplateLocalDataSource.clearCache()
        TemplateFieldLocalDataSource.clearCache()
        RefDataService.clearRefDataQueryCache()

        Logger.d("PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator?.end()?.getFormattedTime()}")
        Logger.e(TAG, "Web logout failed.", e)
        useCaseCallback?.onFailure(e)
    }

    /**
     * Deletion callback that only logs. The count comes from the returned list and shows as null
     * when none is given.
     */
    class DeleteOrphanedTaskCallback : LoadDataCallback<List<Task>> {
        override fun onSuccess(loadAllTasks: List<Task>?) {
            Logger.i(TAG, "Successfully deleted orphaned task. Size: ${loadAllTasks?.size}")
        }

        override fun onFailure(e: Exception) {
            Logger.e(TAG, "Error while deleting orphaned task.", e)
        }
    }

    companion object {
        /**
         * A single tag taken from the class's simple name, shared by the outer class and the
         * nested DeleteOrphanedTaskCallback.
         */
        private val TAG = LogoutUseCase::class.java.simpleName
    }

}
