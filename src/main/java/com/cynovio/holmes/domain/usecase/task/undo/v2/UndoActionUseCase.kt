/*
 * Undoes the last recorded action on a set of tasks. It loads the tasks by id, then for each task
 * deletes the newest snapshot and the newest update task model, both keyed by the task's mobile
 * id. Once the snapshot delete succeeds, restoreTaskStatus looks up the last stored status and
 * writes it back to the task. Errors from loading and deleting go to useCaseCallback, while errors
 * during status restore are only logged.
 */
package com.cynovio.holmes.domain.usecase.task.undo.v2

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskSnapshotDataSource
import com.cynovio.holmes.data.source.UpdateTaskModelDataSource
import com.cynovio.holmes.domain.usecase.task.undo.UndoActionUseCaseRequest
import com.cynovio.holmes.model.repo.Task

class UndoActionUseCase(
    private val taskDataSource: TaskDataSource,
    private val taskSnapshotDataSource: TaskSnapshotDataSource,
    private val updateTaskModelDataSource: UpdateTaskModelDataSource
) : UseCase<UseCaseRequest<UndoActionUseCaseRequest>, UseCaseResponse<Void>>() {

    override fun executeUseCase(requestValues: UseCaseRequest<UndoActionUseCaseRequest>) {
        val taskIds: List<Int>? = requestValues.requestValue.taskIds
        val action = requestValues.requestValue.action
        /* an empty selection has nothing to undo */

        if (taskIds == null || taskIds.isEmpty()) {
            return
        }

        // A null or empty list returns before this without calling the callback.
        taskDataSource.findByTaskId(taskIds, object: LoadDataCallback<List<Task>> {
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(tasks: List<Task>?) {
                // If the lookup finds no tasks, it is reported as a failure, unlike the early
                // return for an empty id list, which reports nothing.
                if(tasks.isNullOrEmpty()) {
                    useCaseCallback?.onFailure(IllegalArgumentException("Cannot perform undo, no task/s were selected"))
                    return
                }


                for(task in tasks) {

                    // The status restore starts from this onSuccess, so findLastTaskStatus reads
                    // only the snapshots left after the newest one is removed.
                    taskSnapshotDataSource.deleteLatestByTaskMobileId(task.mobileTaskId, object : LoadDataCallback<Void> {
                        override fun onFailure(e: Exception) {
                            useCaseCallback?.onFailure(e)
                        }

                        override fun onSuccess(aVoid: Void?) {
                            Logger.i(TAG, "Successfully deleted last Snapshot of task ${task.taskNumber}")

                            restoreTaskStatus(task)
                        }
                    })


                    // Runs alongside the snapshot delete rather than being chained to it, and its
                    // success only logs.
                    updateTaskModelDataSource.deleteLatestByTaskMobileId(task.mobileTaskId, object: LoadDataCallback<Void> {
                        override fun onFailure(e: Exception) {
                            useCaseCallback?.onFailure(e)
                        }

                        override fun onSuccess(aVoid: Void?) {
                            Logger.i(TAG, "Successfully deleted last Update Task Model of task ${task.taskNumber}")
                        }
                    })


                }

                // Reached after both deletes have been requested for every task. Per-task failures
                // reach useCaseCallback separately through the inner onFailure handlers.
                useCaseCallback?.onSuccess()
            }

        })

    }

    /** Reverts the task status of the task to it's state before the last update. */
    private fun restoreTaskStatus(task: Task) {
        taskSnapshotDataSource.findLastTaskStatus(task.mobileTaskId, object: LoadDataCallback<String> {
            override fun onFailure(e: Exception) {
                // Failures in the status restore are logged and never passed to useCaseCallback.
                Logger.e(TAG, "Error encountered while querying for previous task status", e)
            }

            override fun onSuccess(status: String?) {
                // With a null status, no update is made and nothing is logged.
                if(status != null) {
                    taskDataSource.updateTaskStatus(task.mobileTaskId, status, object: LoadDataCallback<Void> {
                        override fun onFailure(e: Exception) {
                            Logger.e(TAG, "Failed to update task status")
                        }

                        override fun onSuccess(`object`: Void?) {
                            Logger.i(TAG, "Successfully reverted task status")
                        }
                    })
                }
            }
        })
    }

    companion object {
        /**
         * The simple class name, "UndoActionUseCase", serves as the tag for every log call in this
         * class.
         */
        internal val TAG = UndoActionUseCase::class.java.simpleName
    }
}
