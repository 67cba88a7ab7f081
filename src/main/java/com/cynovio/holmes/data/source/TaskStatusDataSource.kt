/*
 * Declares one operation: replacing all stored task statuses with a nullable list, with completion
 * reported through a callback.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.TaskStatus

interface TaskStatusDataSource {

    fun replaceAll(taskStatuses: List<TaskStatus>?,
                   callback: LoadDataCallback<Void>)
}
