/*
 * Carries a task-delta save through two asynchronous loads. The task screens arrive first, then
 * the current screen is looked up by the request's taskScreenId. Once that screen and its url are
 * known, the work goes either to useCase.processTasks for a batch of list items or to
 * useCase.processTask for a single task. A missing screen list, screen id, screen, url or task
 * input is reported through useCase.useCaseCallback.onFailure, which may be absent given the safe
 * call. The durations getTaskScreenDuration and saveTaskDeltaDuration are logged under the
 * "task_sync" topic as each stage ends.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.model.repo.TaskScreen

internal class SaveTaskDeltaLoadCallback(
    private val useCase: SaveTaskDeltaUseCase,
    private val request: SyncTaskUseCaseRequest
) : LoadDataCallback<List<TaskScreen>> {
    override fun onSuccess(screens: List<TaskScreen>?) {
        // The screen list has arrived, so the screen-fetch timer is logged first. simpleName is
        // nullable, so an empty tag is the fallback.
        useCase.getTaskScreenDuration.log((SaveTaskDeltaLoadCallback::class.simpleName ?: "").withTopic("task_sync"))

        // Both null and an empty list fail here, before the screen id is checked. This list is
        // used later only by the single-task path.
        if (screens.isNullOrEmpty()) {
            useCase.saveTaskDeltaDuration.log((SaveTaskDeltaLoadCallback::class.simpleName ?: "").withTopic("task_sync"))
            useCase.useCaseCallback?.onFailure(Exception("Cannot perform action with no task screens"))
            return
        }

        val currentScreenId: String? = request.taskScreenId
        if (currentScreenId == null) {
            useCase.useCaseCallback?.onFailure(Exception("Cannot Save Task Delta without Task Screen Id."))
            return
        }

        // The nested callback captures the outer screens and request, so both are still usable
        // when the lookup returns.
        useCase.taskScreenDataSource.findById(currentScreenId, object : LoadDataCallback<TaskScreen> {
            override fun onSuccess(screen: TaskScreen?) {
                // Here this::class refers to the anonymous callback object, whose simpleName is
                // null, so the elvis fallback supplies the tag.
                useCase.getTaskScreenDuration.log((this::class.simpleName ?: "").withTopic("task_sync"))

                val url = screen?.url
                if (screen == null || url == null) {
                    useCase.saveTaskDeltaDuration.log((this::class.simpleName ?: "").withTopic("task_sync"))
                    useCase.useCaseCallback?.onFailure(Exception("Current Task Screen not found"))
                    return
                }

                val taskListItemViewModels = request.taskListItemViewModels

                val task = request.task
                // Only SyncTrigger.TaskDeleted marks the update as a removal. A null or any other
                // trigger gives false.
                val removeFromList: Boolean = request.syncTrigger == SyncTrigger.TaskDeleted
                // Branch order sets precedence. With non-empty view models and a task both
                // present, only processTasks runs and the task is ignored. An empty view-model
                // list falls through to the task check.
                when {
                    !taskListItemViewModels.isNullOrEmpty() -> {
                        val taskIds = taskListItemViewModels.map { taskListItemViewModel -> taskListItemViewModel.mobileTaskId }
                        useCase.processTasks(
                            taskIds,
                            request,
                            url,
                            isDeleteUpdate = removeFromList
                        )
                    }
                    task != null ->
                        useCase.processTask(
                            task,
                            request,
                            screens,
                            url,
                            removeFromList
                        )

                    else -> {
                        // Neither a list nor a task was supplied, so the save ends here after its
                        // timer is logged.
                        useCase.saveTaskDeltaDuration.log((this::class.simpleName ?: "").withTopic("task_sync"))
                        useCase.useCaseCallback?.onFailure(Exception("Unable to perform action. Task list or task is missing"))
                    }
                }
            }

            // The lookup's own exception is dropped, and callers always see the fixed "not found"
            // message.
            override fun onFailure(e: Exception) {
                useCase.getTaskScreenDuration.log((this::class.simpleName ?: "").withTopic("task_sync"))
                useCase.saveTaskDeltaDuration.log((this::class.simpleName ?: "").withTopic("task_sync"))
                useCase.useCaseCallback?.onFailure(Exception("Current Task Screen not found"))
            }
        })
    }

    /**
     * Unlike the screen lookup failure, the load exception is passed to the caller unchanged,
     * after both timers are logged.
     */
    override fun onFailure(e: Exception) {
        useCase.getTaskScreenDuration.log((SaveTaskDeltaLoadCallback::class.simpleName ?: "").withTopic("task_sync"))
        useCase.saveTaskDeltaDuration.log((SaveTaskDeltaLoadCallback::class.simpleName ?: "").withTopic("task_sync"))
        useCase.useCaseCallback?.onFailure(e)
    }
}
