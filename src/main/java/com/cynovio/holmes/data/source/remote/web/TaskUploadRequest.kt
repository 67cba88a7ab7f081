/*
 * Bundles the payload for one of two task upload paths and is built through the companion
 * factories. newInstanceWithUpdateDetails fills the action details and attachments, while
 * newInstanceWithUpdateTaskModel fills only the task model list, so whichever fields a factory
 * skips stay null. The private setters stop the two lists from being replaced outside the class,
 * but the attachment field stays publicly writable.
 */
package com.cynovio.holmes.data.source.remote.web

import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.domain.usecase.task.upload.TaskUploadUseCase
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

class TaskUploadRequest {
    var taskActionUpdateDetails: List<TaskActionUpdateDetail>? = null
        private set
    var updateTaskModel: List<UpdateTaskModel>? = null
        private set
    var taskActionUpdateDetailAttachments: TaskUploadUseCase.RequestTaskAttachment? = null

    companion object {
        fun newInstanceWithUpdateDetails(taskActionUpdateDetails: List<TaskActionUpdateDetail>,
                                         taskActionUpdateDetailAttachments: TaskUploadUseCase.RequestTaskAttachment): TaskUploadRequest {
            val request = TaskUploadRequest()
            request.taskActionUpdateDetails = taskActionUpdateDetails
            request.taskActionUpdateDetailAttachments = taskActionUpdateDetailAttachments
            return request
        }

        fun newInstanceWithUpdateTaskModel(updateDetails: List<UpdateTaskModel>): TaskUploadRequest {
            val request = TaskUploadRequest()
            request.updateTaskModel = updateDetails
            return request
        }
    }
}
