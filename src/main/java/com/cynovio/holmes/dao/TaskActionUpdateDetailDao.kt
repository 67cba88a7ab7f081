/*
 * Declares data access for TaskActionUpdateDetail rows keyed by Int, extending DaoTemplate with
 * lookups and deletes by web task id, mobile task id or task id.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.j256.ormlite.stmt.Where

import java.sql.SQLException

interface TaskActionUpdateDetailDao : DaoTemplate<TaskActionUpdateDetail, Int> {
    /**
     * Runs block through the implementation's batch mechanism.
     */
    fun callBatchTask(block: () -> Unit)

    @Throws(SQLException::class)
    fun countAllPendingWithTask() : Long

    /**
     * Takes an ORMLite Where clause built by the caller, so the filter is decided outside this
     * interface.
     */
    @Throws(SQLException::class)
    fun getTaskActionUpdateDetailWithTask(where: Where<TaskActionUpdateDetail, Int>): List<TaskActionUpdateDetail>

    @Throws(SQLException::class)
    fun deleteById(id: Int)

    /**
     * Both overloads return null when nothing matches; the second also requires taskId to match.
     */
    @Throws(SQLException::class)
    fun findByWebTaskId(id: String): TaskActionUpdateDetail?

    @Throws(SQLException::class)
    fun findByWebTaskId(id: String, taskId: String): TaskActionUpdateDetail?

    @Throws(SQLException::class)
    fun findByTaskMobileId(id : Int ) : TaskActionUpdateDetail?

    @Throws(SQLException::class)
    fun findByTaskMobileId(id : Int, taskId: String ) : TaskActionUpdateDetail?

    @Throws(SQLException::class)
    fun deleteByTaskId(id: String): Int

    /**
     * Accepts a null id, unlike the other lookups here.
     */
    @Throws(SQLException::class)
    fun deleteByMobileTaskId(id: Int?): Int

    fun findAll(flag1: Boolean, flag2: Boolean) : List<TaskActionUpdateDetail>

    fun findAll(flag1: Boolean) : List<TaskActionUpdateDetail>
}
