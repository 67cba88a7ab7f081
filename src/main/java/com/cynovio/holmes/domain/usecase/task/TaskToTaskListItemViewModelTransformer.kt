/*
 * Turns TaskInfo records into TaskListItemViewModel rows for a task list by looking up each task's
 * ServiceType through the injected ServiceTypeDataSource. The callback methods run the lookup and
 * pass each task with its found service type to private map. map picks the sort date and returns
 * null for tasks lacking required text. The suspend overloads wrap the callback methods with
 * suspendCoroutine. A single dropped task comes back as a null success, while the list form simply
 * leaves it out.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.model.TaskInfo
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.InjectionCore

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class TaskToTaskListItemViewModelTransformer(
        private val serviceTypeDataSource: ServiceTypeDataSource = InjectionCore.provideServiceTypeDataSource()
) {

    /**
     * Map values from a [TaskInfo] to a [TaskListItemViewModel]
     */
    private fun map(
            task: TaskInfo,
            serviceType: ServiceType,
            taskListSortField: TaskListSortField
    ): TaskListItemViewModel? {

        //archived tasks are sorted by their submission date
        val date = when {
            // This branch is tested first, so an archived task always sorts by submittedDate
            // whatever the sort field is. If submittedDate is null, the date is null rather than
            // falling through to a later branch.
            task.archiveDate != null -> task.submittedDate?.let { DateTimeUtil.parseDateTime(it) }
            // Assigned and due dates go through parseDate, while the archive and default branches
            // use parseDateTime.
            taskListSortField == TaskListSortField.ASSIGNED_DATE ->
                task.assignedDate?.let { DateTimeUtil.parseDate(it) }
            taskListSortField == TaskListSortField.DUE_DATE ->
                task.dueDate?.let { DateTimeUtil.parseDate(it) }
            else -> task.mobileLastModifiedDate?.let { DateTimeUtil.parseDateTime(it) }
        }

        val serviceGroup = serviceType.group
        // An address counts only if its text is not blank, so an address whose toString is "   "
        // gives false.
        val hasDispatchAddress = task.dispatchAddress != null && task.dispatchAddress.toString().isNotBlank()

        // Any failed check drops the task with null. These checks are what keep the !! calls in
        // the builder below from throwing.
        if (serviceGroup?.name.isNullOrEmpty() || task.taskNumber.isEmpty() || task.taskStatus.isNullOrEmpty() ||
                task.displayText == null || serviceGroup?.name.isNullOrEmpty() ||
                serviceType.group?.taskNumberPrefix.isNullOrEmpty()) {
            return null
        }

        // The sort date may still be null here. isPendingSubmit is true only when the sync status
        // is the Started instance itself, since === compares identity.
        return TaskListItemViewModel.Builder()
                .setServiceGroupBackgroundColor(serviceGroup?.backgroundColor)
                .setServiceGroup(serviceGroup?.name!!)
                .setTaskId(task.taskNumber)
                .setMobileTaskId(task.mobileTaskId)
                .setTaskStatus(task.taskStatus!!)
                .setDisplayText(task.displayText!!)
                .setSortDate(date)
                .setTaskNumber(task.taskNumber)
                .setIsStub(task.isStub)
                .setIsValid(task.isValid)
                .setHasAttachment(task.hasAttachment)
                .setPriority(task.priority)
                .setTaskNumberPrefix(serviceType.group?.taskNumberPrefix!!)
                .setDispatchDate(task.dispatchDate)
                .setIsPendingSubmit(task.getSyncStatus() === Task.SyncStatus.Started)
                .setHasDispatchAddress(hasDispatchAddress)
                .build()
    }

    /**
     * The !! on serviceTypeId throws before any lookup when the id is null. With a null
     * useCaseCallback, the result is discarded.
     */
    fun convertTaskToTaskListItem(
            task: TaskInfo,
            useCaseCallback: UseCaseCallback<UseCaseResponse<TaskListItemViewModel>>?,
            taskListSortField: TaskListSortField = TaskListSortField.default
    ) {
        serviceTypeDataSource.findById(
                task.serviceTypeId!!,
                object : LoadDataCallback<ServiceType> {
                    override fun onSuccess(serviceType: ServiceType?) {

                        // If the service type is null or the task fails the checks in map,
                        // onSuccess is called with a null response.
                        val taskListItemViewModel = serviceType?.let { map(task, it, taskListSortField) }
                        if (taskListItemViewModel != null) {
                            useCaseCallback?.onSuccess(UseCaseResponse(taskListItemViewModel))
                        } else {
                            useCaseCallback?.onSuccess(null)
                        }
                    }

                    // Lookup errors are passed on unchanged.
                    override fun onFailure(e: Exception) {
                        useCaseCallback?.onFailure(e)
                    }
                })
    }

    /**
     * Batches all lookups into a single findByIds call. Tasks with a null serviceTypeId add
     * nothing to the request set.
     */
    fun convertTasksToTaskListItems(
            tasks: List<TaskInfo>,
            useCaseCallback: UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>>?,
            taskListSortField: TaskListSortField = TaskListSortField.default
    ) {
        // The set holds each service type id once, so repeated ids are requested a single time.
        val serviceTypeIds = tasks.asSequence().mapNotNull { it.serviceTypeId }.toSet()

        // Filled inside the callback. If the data source returns a null list, the caller receives
        // this list still empty.
        val results = ArrayList<TaskListItemViewModel>()

        serviceTypeDataSource.findByIds(serviceTypeIds, object : LoadDataCallback<List<ServiceType>> {

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(serviceTypes: List<ServiceType>?) {
                if (serviceTypes == null) {
                    useCaseCallback?.onSuccess(UseCaseResponse(results))
                    return
                }
                // If two service types share an id, associateBy keeps the last one.
                val byId = serviceTypes.associateBy({ it.id }, { it })
                // Iterating tasks rather than service types keeps input order. For example, tasks
                // A (type 1), B (type 9, not found) and C (type 1) yield [A, C] when map accepts
                // both.
                for (taskInfo in tasks) {
                    val serviceType = byId[taskInfo.serviceTypeId]
                    if (serviceType != null) {

                        // A task rejected by map is dropped silently rather than failing the whole
                        // list.
                        val taskListItemViewModel = map(taskInfo, serviceType, taskListSortField)
                        if (taskListItemViewModel != null) {
                            results.add(taskListItemViewModel)
                        }
                    }
                }

                useCaseCallback?.onSuccess(UseCaseResponse(results))
            }
        })
    }

    /**
     * Resumes with null when the task is dropped or its service type is null. A lookup failure is
     * rethrown at the suspension point. suspendCoroutine expects the data source to invoke the
     * callback exactly once.
     */
    suspend fun convertTaskToTaskListItem(
            task: TaskInfo,
            taskListSortField: TaskListSortField = TaskListSortField.default) =
            suspendCoroutine<TaskListItemViewModel?> { cont ->

                convertTaskToTaskListItem(task, object : UseCaseCallback<UseCaseResponse<TaskListItemViewModel>> {
                    override fun onSuccess(response: UseCaseResponse<TaskListItemViewModel>?) {
                        cont.resume(response?.responseValue)
                    }

                    override fun onFailure(e: Exception) {
                        cont.resumeWithException(e)
                    }
                },taskListSortField)
            }

    suspend fun convertTasksToTaskListItems(
            tasks: List<TaskInfo>,
            taskListSortField: TaskListSortField = TaskListSortField.default): List<TaskListItemViewModel> =
            suspendCoroutine { cont ->

                convertTasksToTaskListItems(tasks, object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
                    override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                        // A null response or value becomes an empty list, so callers never receive
                        // null.
                        cont.resume(response?.responseValue ?: listOf())
                    }

                    override fun onFailure(e: Exception) {
                        cont.resumeWithException(e)
                    }

                },taskListSortField)
            }
}
