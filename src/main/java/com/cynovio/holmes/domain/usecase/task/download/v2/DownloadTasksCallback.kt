/*
 * Compares the tasks stored locally with the task stubs fetched from the web and sorts them into
 * updates, deletions and insertions in a TaskSyncModel, which is then passed to
 * TaskDownloadUseCase.downloadTasks. The web stubs come in twice: the map answers membership
 * checks, while the list drives insertions in its own order.
 */
package com.cynovio.holmes.domain.usecase.task.download.v2

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.TaskSyncModel
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.taskstub.domain.model.TaskStub

class DownloadTasksCallback(
    private val taskDownloadUseCase: TaskDownloadUseCase,
    private val taskStubsByIdFromWeb: Map<String, TaskStub>,
    private val taskStubsFromWeb: List<TaskStub>
) : LoadDataCallback<List<Task>> {
    /**
     * A local task is re-downloaded only when it has an id, has an empty forms list, is still
     * listed on the web and is not flagged for syncing. If data is null, updated and deleted
     * become null.
     */
    override fun onSuccess(data: List<Task>?) {
        val model = TaskSyncModel()

        // Tasks available in local repository.
        val localRepoTasksIdMap = data?.asSequence()
            ?.filter { it.id != null && it.id!!.isNotEmpty() }
            ?.map { it.id to it }
            ?.toMap()

        // Tasks to be updated.
        model.updated = data
            ?.asSequence()
            ?.filter(TaskWithIdPredicate)
            ?.filter { it.forms?.isEmpty() == true }
            ?.filter { taskStubsByIdFromWeb.containsKey(it.id) && !it.isForSyncing }
            ?.map { TaskStub(it.id!!, it.taskNumber, it.objectId) }
            ?.toList()

        if (model.updated?.isNotEmpty() == true) {
            Logger.i(TaskDownloadUseCase.TAG, "Task to be updated ${model.updated?.map {
                it.taskNumber
            }}")
        }

        // Tasks to be deleted.
        model.deleted = data
            ?.asSequence()
            ?.filter { it.id != null && it.id!!.isNotEmpty() }
            ?.filter {
                val taskId = it.id
                // Archived tasks are kept even when the web no longer lists them. For example, a
                // non-archived local task whose id is missing from the web map is deleted.
                !it.isArchive && !taskStubsByIdFromWeb.containsKey(taskId)
            }
            ?.toList()

        if (model.deleted?.isNotEmpty() == true) {
            Logger.i(TaskDownloadUseCase.TAG, "Task to be deleted ${model.deleted?.map { it.taskNumber }}")
        }

        // Tasks to be inserted.
        model.inserted = taskStubsFromWeb
            .asSequence()
            .filter { it.id.isNotEmpty() }
            .filter {
                val taskId = it.id
                // A web stub is inserted only when no local task has its id. If data is null, the
                // lookup map is null, so every stub with a non-empty id is inserted.
                localRepoTasksIdMap?.get(taskId) == null
            }
            .map { TaskStub(it.id, it.taskNumber, it.objectId) }
            .toList()

        if (model.inserted?.isNotEmpty() == true) {
            Logger.i(TaskDownloadUseCase.TAG, "Task to be inserted ${model.inserted?.map { it.taskNumber }}")
        }

        // Perform the task download.
        taskDownloadUseCase.downloadTasks(model)
    }

    /**
     * A failure is only logged, and downloadTasks is not called.
     */
    override fun onFailure(error: Exception) {
        Logger.e(TaskDownloadUseCase.TAG, "Error while getting all task.", error)
    }
}
