/*
 * Resolves a service group into its service types, then loads the active tasks for those types and
 * turns them into list items. Control runs in two asynchronous steps: executeUseCase asks the
 * service type source for the group's types, and its success callback calls getTasksByServiceType.
 * That method queries the task source by the collected type ids and hands the result, with the
 * sort field and callback, to the shared transformer. The same filters are used in both lookups,
 * and a failure at either step goes directly to the use case callback.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.model.TaskInfo
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

class GetAllActiveTaskByServiceGroupUseCase(private val taskRepository: TaskDataSource, private val serviceTypeDataSource: ServiceTypeDataSource)
    : UseCase<UseCaseRequest<GetAllActiveTaskByServiceGroupUseCase.Request>, UseCaseResponse<List<TaskListItemViewModel>>>() {

         private val transformer : TaskToTaskListItemViewModelTransformer = TaskToTaskListItemViewModelTransformer(serviceTypeDataSource)



    private fun getTasksByServiceType(serviceTypes: List<ServiceType>, filters: List<String>, sortField: TaskListSortField,useCaseCallback: UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>>?) {
        // Each ServiceType is reduced to its id for the task query. An empty service type list
        // gives an empty id collection, which is still sent to the repository.
        val serviceTypeIds = CollectionUtil.transformToSet(serviceTypes, object : Transformer<String, ServiceType> {
            override fun transform(objectToTransform: ServiceType): String {
                return objectToTransform.id
            }
        })


        taskRepository.findAllActiveTaskByServiceTypes(serviceTypeIds, filters,object: LoadDataCallback<List<TaskInfo>>{
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(taskList: List<TaskInfo>?) {
                if (taskList != null) {
                    transformer.convertTasksToTaskListItems(taskList,useCaseCallback,sortField)
                } else {
                    // Unlike a null service type list, which is reported as a failure, a null task
                    // list counts as a success with no items.
                    useCaseCallback?.onSuccess(UseCaseResponse(emptyList()))
                }
            }

        })


    }




    data class Request(val serviceGroup: String, val filters: List<String>, val sortField: TaskListSortField)

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val request = requestValues.requestValue
        /**
         * The request's filters narrow the service type lookup here and are reused unchanged for
         * the task lookup.
         */
        serviceTypeDataSource.findServiceTypesByServiceGroup(request.serviceGroup, request.filters, object: LoadDataCallback<List<ServiceType>>{
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(serviceTypes: List<ServiceType>?) {
                if (serviceTypes != null) {
                    // The current callback is passed along so the task lookup reports to the same
                    // receiver as this stage.
                    getTasksByServiceType(serviceTypes, request.filters, request.sortField,useCaseCallback)
                } else {
                    useCaseCallback?.let {
                        it.onFailure(Exception("No service types found for service group"))
                    }

                }
            }

        })

    }
}
