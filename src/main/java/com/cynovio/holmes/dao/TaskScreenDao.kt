/*
 * Stores task screens keyed by String, with single lookups that may return null and a bulk
 * replaceAll that takes the full list.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TaskScreen
import java.sql.SQLException

interface TaskScreenDao: DaoTemplate<TaskScreen, String> {
    @Throws(SQLException::class)
    fun findAssignedTaskScreenPermission(): TaskScreen?

    @Throws(SQLException::class)
    fun findByUrl(`val`: String): TaskScreen?

    fun replaceAll(taskScreens: List<TaskScreen>)
}
