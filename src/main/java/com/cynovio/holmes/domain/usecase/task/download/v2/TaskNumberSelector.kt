/*
 * Maps a task to its task number, for use as a selector function.
 */
package com.cynovio.holmes.domain.usecase.task.download.v2

import com.cynovio.holmes.model.repo.Task

object TaskNumberSelector : (Task) -> String {
    override fun invoke(task: Task): String {
        return task.taskNumber
    }
}
