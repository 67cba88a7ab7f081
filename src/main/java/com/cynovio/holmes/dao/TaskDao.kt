/*
 * Declares task storage on top of DaoTemplate for Task entities keyed by Int. Its lookups return
 * Task entities or TaskInfo results, filtered by sync flags, archive state, service types, ids or
 * text. @Throws lists SQLException for Java callers.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.TaskInfo
import com.cynovio.holmes.model.repo.Task
import java.sql.SQLException
import java.util.Date

interface TaskDao: DaoTemplate<Task, Int> {

    /**
     * Service groups come as a Set, so repeated group names collapse before the call; service type
     * ids come as a List.
     */
    @Throws(SQLException::class)
    fun findNotReadyForSyncAndArchivedIsNullAndServiceGroupIn(serviceGroups:Set<String>, serviceTypeIds: List<String>) :List<TaskInfo>

    @Throws(SQLException::class)
    fun deleteByServiceTypeIds(serviceTypeIds: List<String>)

    /**
     * The result is nullable, so callers must handle null as well as zero.
     */
    fun count(name: String): Int?

    @Throws(SQLException::class)
    fun findByReadyForSync(isReadyForSync : Boolean): List<Task>

    @Throws(SQLException::class)
    fun findByPendingSubmitOrReadyForSync(isPendingSubmit: Boolean, isReadyForSync: Boolean): List<TaskInfo>

    @Throws(SQLException::class)
    fun findByServiceTypeIds(serviceTypesIds: List<String>): List<Task>

    @Throws(SQLException::class)
    fun findNotPendingTaskByServiceTypeId(serviceTypeId: String): List<Task>

    @Throws(SQLException::class)
    fun findNotReadyForSyncAndArchivedIsNull(serviceTypeIds: List<String>) : List<TaskInfo>

    @Throws(SQLException::class)
    fun getNotReadyForSyncAndArchivedIsNullCount(serviceTypeIds: List<String>): Long

    @Throws(SQLException::class)
    fun findByTaskNumberOrDisplayText(value: String, displayTexts: List<String>): List<TaskInfo>

    @Throws(SQLException::class)
    fun findArchivedTask(): List<Task>

    @Throws(SQLException::class)
    fun findByWebTaskId(webTaskId: String): Task?

    @Throws(SQLException::class)
    fun findArchivedTaskInfo(): List<TaskInfo>

    fun findArchivedTaskByDate(date: Date): List<Task>

    @Throws(SQLException::class)
    fun updateNoRecurse(entity: Task)

    fun updateTaskStatus(taskId: Int, status: String)

    @Throws(SQLException::class)
    fun findTaskInfoByTaskId(taskId: Int): TaskInfo?

    @Throws(SQLException::class)
    fun findTaskInfoByTaskId(taskIds: List<Int>): List<TaskInfo>

    fun findTaskInfoByWebTaskId(webTaskId: String): TaskInfo?

    fun findAllTaskInfo(): List<TaskInfo>

    /**
     * Takes the work as a block with no arguments and no result, so anything the caller needs back
     * must be captured from inside the block.
     */
    fun callBatchTask(block: () -> Unit)

    @Throws(SQLException::class)
    fun findByTaskId(ids: List<Int>): List<Task>

    fun deleteTasks(value: String): Int

    fun searchTasks(value: String): List<Task>?

}
