/*
 * Receives a map of service types keyed by id and, for each task in the given list, sets the
 * task's display text from that task and its matching service type, logging an error for any task
 * whose service type is absent from the map.
 */
package com.cynovio.holmes.domain.usecase.task.download.v2

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.domain.usecase.task.DisplayTextBuilder
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task

class DisplayTextCallback(private val tasks: List<Task>) : LoadDataCallback<Map<String, ServiceType>> {
    override fun onFailure(e: Exception) {
        Logger.e(TaskDownloadUseCase.TAG, "Unable to build display text.", e)
    }

    override fun onSuccess(data: Map<String, ServiceType>?) {
        for (task in tasks) {
            // Tasks with no service type id are skipped without a log entry.
            task.serviceTypeId?.let {
                // The lookup result is null when the id is not a key in the map, which sends
                // control to the error log instead.
                data!![it]?.run {
                    task.displayText = DisplayTextBuilder(task, this).build().toString()
                } ?: Logger.e(
                    TaskDownloadUseCase.TAG,
                    "Unable to build display text for task ${task.taskNumber}. Service type $it not found."
                )
            }
        }
    }
}
