/*
 * Request for archiving, holding nullable lists of update models and action update details.
 */
package com.cynovio.holmes.domain.usecase.task.archive

import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

class TaskArchiveUseCaseRequest {
    var updateTaskModels: MutableList<UpdateTaskModel>? = null
    var taskActionUpdateDetails: MutableList<TaskActionUpdateDetail>? = null
}
