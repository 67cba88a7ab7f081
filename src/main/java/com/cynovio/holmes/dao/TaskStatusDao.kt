/*
 * Keeps task statuses keyed by String; findByLabel accepts a null label and replaceAll takes the
 * complete list.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TaskStatus
import java.sql.SQLException

interface TaskStatusDao: DaoTemplate<TaskStatus, String> {
    @Throws(SQLException::class)
    fun findByLabel(label: String?): TaskStatus?

    @Throws(SQLException::class)
    fun replaceAll(taskStatuses: List<TaskStatus>)
}
