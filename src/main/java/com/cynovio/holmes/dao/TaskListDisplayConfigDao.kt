/*
 * Looks up display configurations, keyed by String, through DaoTemplate and by name.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TaskListDisplayConfig

interface TaskListDisplayConfigDao: DaoTemplate<TaskListDisplayConfig, String>{
    fun findByName(name: String): TaskListDisplayConfig?

}
