/*
 * Keeps a task stub when its id is not among the tasks already on the mobile, or is there but
 * archived. A null map rejects every stub.
 */
package com.cynovio.holmes.domain.usecase.task.download.v2

import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.taskstub.domain.model.TaskStub

class TaskArchivedInMobileFilter(
        private val taskAssignedInMobile: Map<String, Task>?
) : (TaskStub) -> Boolean {

    override fun invoke(taskStub: TaskStub): Boolean {
        return if (taskAssignedInMobile == null || taskAssignedInMobile.containsKey(taskStub.id)) {
            taskAssignedInMobile != null &&
                    taskAssignedInMobile.containsKey(taskStub.id) &&
                    taskAssignedInMobile[taskStub.id]?.isArchive == true
        } else true
    }
}
