/*
 * Loads all service types through the use case handler, shows a loading screen meanwhile, and
 * hands the view the types grouped by their service group. Both the success and the failure
 * callback close the loading screen and update the view; a failure updates it with an empty list.
 * Picking a type clears the session's last new task id and opens the task detail screen with no
 * task id and that type.
 */
package com.cynovio.holmes.presentation.servicetype

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.domain.usecase.task.GetAllServiceTypeUseCase
import com.cynovio.holmes.domain.usecase.task.SyncTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.action.ExecuteTaskActionUseCaseResponse
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.presentation.servicetype.model.ServiceGroupViewModel
import com.cynovio.holmes.presentation.servicetype.model.ServiceTypeViewModel

/**
 * Lists the service types the task screen may create, grouped by service group; the chosen one
 * opens a new task's detail screen.
 */
class ServiceTypePresenter(
        private val view: ServiceTypeContract.View,
        private val navigator: ServiceTypeContract.Navigator,
        private val getAllServiceTypeUseCase: GetAllServiceTypeUseCase,
        private val useCaseHandler: UseCaseHandler,
        private val sessionValuesDataSource: SessionValuesDataSource,
        private val taskDetailSessionDataSource: TaskDetailSessionDataSource,
        private val syncTaskUseCase: UseCase<UseCaseRequest<SyncTaskUseCaseRequest>, UseCaseResponse<ExecuteTaskActionUseCaseResponse>>
) : ServiceTypeContract.Presenter {

    init {
        // The view gets its presenter at construction, before start() is called.
        view.presenter = this
    }

    override fun start() {
        view.showLoadingScreen()
        useCaseHandler.execute(getAllServiceTypeUseCase, { response ->
            view.closeLoadingScreen()
            // A null response or a null response value is shown as no groups.
            view.updateView(group(response?.responseValue ?: emptyList()))
        }, { e ->
            Logger.e(TAG, "Unable to get the service types.", e)
            view.closeLoadingScreen()
            // The error is logged and the user sees an empty list.
            view.updateView(emptyList())
        })
    }

    /** Groups ordered by sequence; types without a group come last, under an empty name. */
    private fun group(serviceTypes: List<ServiceType>): List<ServiceGroupViewModel> {
        // Example: types A(g1), B(no group), C(g2) and D(g1) give grouped [A, C, D] and ungrouped
        // [B].
        val (grouped, ungrouped) = serviceTypes.partition { it.group != null }
        // Grouping is by group id, and each view model takes the group object of its first member,
        // so [A, D] becomes g1's entry.
        val groups = grouped.groupBy { it.group!!.id }.values
                .map { ServiceGroupViewModel(it.first().group!!, it) }
                .sortedBy { it.position }
        // The ungrouped entry is appended after the sort, so it ends the list whatever its
        // Int.MAX_VALUE argument; with no ungrouped types there is no such entry.
        return if (ungrouped.isEmpty()) groups
        else groups + ServiceGroupViewModel("", ungrouped.map { ServiceTypeViewModel(it) }, Int.MAX_VALUE)
    }

    override fun stop() {
    }

    override fun onHomeClicked() {
        navigator.showPreviousScreen()
    }

    override fun onSelectServiceType(serviceType: ServiceTypeViewModel) {
        taskDetailSessionDataSource.clearLastNewTaskId()
        navigator.showTaskDetailScreen(TaskDetailSessionDataSource.NEW_TASK_ID_NONE, serviceType)
    }

    companion object {
        private val TAG = ServiceTypePresenter::class.java.simpleName
    }
}
