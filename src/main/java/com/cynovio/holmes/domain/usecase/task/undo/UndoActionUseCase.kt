/*
 * Undoes a recorded action on a set of tasks by loading them, marking each OnHold for sync and
 * saving them, then rolling back each task's status history. For every task, the latest
 * TaskStatusLog is deleted and the log that is then latest is read. The task's
 * TaskActionUpdateDetail is then either deleted, when no log is left, or rewritten to that log's
 * action and online flag. Each data-source step starts only inside the previous step's onSuccess,
 * through nested LoadDataCallback chains. The use case's own callback gets success from the task
 * save; status log failures are also forwarded to it, while detail failures are only logged.
 */
package com.cynovio.holmes.domain.usecase.task.undo

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskStatusLogDataSource
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.model.repo.TaskStatusLog

/**
 * Reports a success with a null body once the batch save of the loaded tasks succeeds.
 */
class UndoActionUseCase(
    private val taskActionUpdateDetailDataSource: TaskActionUpdateDetailDataSource,
    private val taskDataSource: TaskDataSource,
    private val taskStatusLogDataSource: TaskStatusLogDataSource
) : UseCase<UseCaseRequest<UndoActionUseCaseRequest>, UseCaseResponse<Void>>() {

    companion object {
        internal val TAG: String = UndoActionUseCase::class.java.simpleName + "Legacy"
    }

    /**
     * Nothing happens, and useCaseCallback is never called, when taskIds is null or empty or when
     * the lookup returns no tasks.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<UndoActionUseCaseRequest>) {
        val taskIds = requestValues.requestValue.taskIds
        // A missing action becomes an empty string, which is used only in the log line written
        // after the save.
        val action = requestValues.requestValue.action ?: ""

        if (taskIds?.isNotEmpty() == true) {
            taskDataSource.findByTaskId(taskIds, object : LoadDataCallback<List<Task>> {
                override fun onFailure(e: Exception) {
                    useCaseCallback?.onFailure(e)
                }

                override fun onSuccess(connectedEntity: List<Task>?) {
                    if (connectedEntity?.isNotEmpty() == true) {
                        // The save and the per-task log deletions are started one after another
                        // without waiting, so nothing here orders their callbacks relative to each
                        // other.
                        updateTaskIsReadyForSync(connectedEntity, action)
                        for (task in connectedEntity) {
                            deleteLogs(task)
                        }
                    }
                }
            })
        }
    }

    /**
     * Sets every task to OnHold in memory before one batch save, and the caller's success is
     * reported only from this save's onSuccess.
     */
    private fun updateTaskIsReadyForSync(connectedEntity: List<Task>, action: String) {
        for (task in connectedEntity) {
            task.syncStatus = Task.SyncStatus.OnHold
        }
        // The numbers are taken before the save, so the log message names the tasks as loaded,
        // whatever the save returns.
        val taskNumbers = connectedEntity.map { it.taskNumber }

        taskDataSource.saveTask(connectedEntity, object : LoadDataCallback<List<Task>> {
            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error encountered while trying to update task", e)
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(connectedEntity: List<Task>?) {
                useCaseCallback?.onSuccess(null)
                Logger.i(TAG, "Action $action for Tasks: $taskNumbers were undone.")
            }
        })
    }

    /**
     * The latest log is deleted first so that the following lookup returns the log before the
     * undone one, whose state the detail is rolled back to.
     */
    private fun deleteLogs(task: Task) {
        taskStatusLogDataSource.deleteLatestStatusLog(task, object : LoadDataCallback<Void> {
            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error encountered while trying to delete TaskStatusLog.", e)
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(connectedEntity: Void?) {
                Logger.i(TAG, "Successfully deleted TaskStatusLog for cancelled action.")

                taskStatusLogDataSource.findLatestLogByMaxMobileId(task, object : LoadDataCallback<TaskStatusLog> {
                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Error encountered while querying for TaskStatusLog", e)
                        useCaseCallback?.onFailure(e)
                    }

                    override fun onSuccess(taskStatusLog: TaskStatusLog?) {

                        // The undone (online-only) action's detail is the one that carries the task, so it
                        // is matched by mobileTaskId also for a task with a web id (that id matches its
                        // offline actions' details too); with no mobile id the detail is left untouched.
                        if (task.mobileTaskId > 0) {
                            // Failures from here on are only logged and never reach
                            // useCaseCallback.
                            taskActionUpdateDetailDataSource.findByMobileId(task.mobileTaskId, object : LoadDataCallback<TaskActionUpdateDetail> {
                                override fun onFailure(e: Exception) {
                                    Logger.e(TAG, "Error encountered while searching for TaskActionUpdateDetail", e)
                                }

                                override fun onSuccess(taskActionUpdateDetail: TaskActionUpdateDetail?) {
                                    // Example: with logs for actions A then B, undoing B deletes
                                    // B's log, the lookup yields A's log, and the detail takes A's
                                    // action and isOnline. If B's log was the only one, the lookup
                                    // returns null and the detail is deleted.
                                    if (taskStatusLog == null) {
                                        if (taskActionUpdateDetail != null) {
                                            taskActionUpdateDetailDataSource.delete(taskActionUpdateDetail, object : LoadDataCallback<TaskActionUpdateDetail> {
                                                override fun onFailure(e: Exception) {
                                                    Logger.e(TAG, "Error encountered while deleting TaskActionUpdateDetail", e)
                                                }

                                                override fun onSuccess(connectedEntity: TaskActionUpdateDetail?) {
                                                    Logger.i(TAG, "Successfully deleted TaskActionUpdateDetail.")
                                                }
                                            })
                                        }
                                    } else {
                                        if (taskActionUpdateDetail != null) {
                                            taskActionUpdateDetail.action = taskStatusLog.action
                                            taskActionUpdateDetail.isOnline = taskStatusLog.isOnline

                                            taskActionUpdateDetailDataSource.saveTaskActionUpdateDetail(taskActionUpdateDetail, object : LoadDataCallback<TaskActionUpdateDetail> {
                                                override fun onFailure(e: Exception) {
                                                    Logger.e(TAG, "Error encountered while saving TaskActionUpdateDetail", e)
                                                }

                                                override fun onSuccess(connectedEntity: TaskActionUpdateDetail?) {
                                                    Logger.i(TAG, "Successfully updated TaskActionUpdateDetail.")
                                                }
                                            })
                                        }
                                    }
                                }
                            })
                        }
                    }
                })
            }
        })
    }
}
