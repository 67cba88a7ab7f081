/*
 * Forwards task status calls to the one local source it wraps, adding no caching or remote path.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.TaskStatus

class TaskStatusRepository(
        private val localDataSource: TaskStatusDataSource
) : TaskStatusDataSource {

    /**
     * A null list passes through unchanged, so the local source decides how null is handled.
     */
    override fun replaceAll(taskStatuses: List<TaskStatus>?, callback: LoadDataCallback<Void>) =
            localDataSource.replaceAll(taskStatuses, callback)

    companion object {

        fun getInstance(localDataSource: TaskStatusDataSource): TaskStatusRepository =
                TaskStatusRepository(localDataSource)

    }

}
