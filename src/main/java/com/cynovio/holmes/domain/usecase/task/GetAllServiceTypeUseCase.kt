/*
 * Lists the service types the user may create on the task screen whose id is held in the session.
 * It first loads all service types and then looks up that task screen. It keeps each type for
 * which the permission service grants create permission on the screen. A null or empty type list,
 * a missing screen id and a failed screen lookup each end in a failure, checked in that order
 * through nested callbacks.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.service.PermissionService

class GetAllServiceTypeUseCase(
        private val serviceTypeDataSource: ServiceTypeDataSource,
        private val sessionPreferences: SessionValuesDataSource,
        private val taskScreenDataSource: TaskScreenDataSource) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<ServiceType>>>() {

    override fun executeUseCase() {
        serviceTypeDataSource.findAllServiceTypes(object : LoadDataCallback<List<ServiceType>> {
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(list: List<ServiceType>?) {
                if (list != null && list.isNotEmpty()) {
                    val taskScreenId = sessionPreferences.taskScreenId
                    // With no task screen id in the session, a failure is reported.
                    if (taskScreenId == null) useCaseCallback?.onFailure(Exception("No task screen"))
                    // With a null id the let block is skipped, so the failure above is the only
                    // report.
                    taskScreenId?.let { id ->
                        taskScreenDataSource.findById(id, object : LoadDataCallback<TaskScreen> {
                            override fun onFailure(e: Exception) {
                                // A failed screen lookup is logged and passed to the use case
                                // callback.
                                Logger.e(TAG, "Error while querying for Taskscreen.", e)
                                useCaseCallback?.onFailure(e)
                            }

                            // list is the outer non-null, non-empty list captured by this
                            // callback. A null screen keeps nothing and still reports a success
                            // with an empty list.
                            override fun onSuccess(screen: TaskScreen?) {
                                val result = ArrayList<ServiceType>()

                                // Keep only the service types the task screen allows creating
                                list.forEach {
                                    if (screen != null && permissionService.hasCreatePermissionForTaskScreen(screen, it.id)) {
                                        result.add(it)
                                    }
                                }

                                useCaseCallback?.onSuccess(UseCaseResponse(result))
                            }
                        })
                    }
                } else {
                    useCaseCallback?.onFailure(Exception("No service "))
                }
            }
        })
    }

    /**
     * Created when the use case is constructed, so it already exists when the nested callback uses
     * it.
     */
    val permissionService = PermissionService()
    /**
     * The simple class name, used as the log tag for the screen lookup failure.
     */
    internal val TAG: String = GetAllServiceTypeUseCase::class.java.simpleName
}
