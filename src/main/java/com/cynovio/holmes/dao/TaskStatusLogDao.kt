/*
 * Queries task status logs keyed by Int, looking them up by mobile task id (Int) or task id
 * (String), optionally with a status, and listing or deleting them per task action id.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TaskStatusLog
import java.sql.SQLException

interface TaskStatusLogDao: DaoTemplate<TaskStatusLog, Int> {

    @Throws(SQLException::class)
    fun findByMobileTaskIdAndMaxMobileId(id: Int): TaskStatusLog?

    @Throws(SQLException::class)
    fun findByMobileTaskIdAndStatus(id: Int, status: String): TaskStatusLog?

    @Throws(SQLException::class)
    fun findByTaskIdAndMaxMobileId(taskId: String): TaskStatusLog?

    @Throws(SQLException::class)
    fun findByTaskIdAndStatus(taskId: String, status: String): TaskStatusLog?

    @Throws(SQLException::class)
    fun findAllByTaskActionId(id: Int): List<TaskStatusLog>

    @Throws(SQLException::class)
    fun deleteByTaskActionId(id :Int)

}
