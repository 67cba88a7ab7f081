/*
 * Maps an action taken on a task to the ORMLite "taskActionUpdateDetail" table, linked to its Task
 * through the task's mobile id, with its status logs loaded eagerly. Because the foreign column is
 * unique, each task can have at most one such row. toLogString and the collection extension
 * produce compact text for logs, and toString returns the same text.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "taskActionUpdateDetail")
class TaskActionUpdateDetail {
    /**
     * unique means inserting a second detail for the same task violates the column constraint.
     */
    @DatabaseField(foreign = true, columnName = "taskMobileId", foreignAutoRefresh = true, unique = true)
    var task: Task? = null

    @Transient
    @DatabaseField(generatedId = true)
    var mobileId: Int = 0

    @DatabaseField
    var action: String? = null

    @DatabaseField
    @Transient
    var isPending: Boolean = false

    @DatabaseField
    var remark: String? = null

    @Transient
    @DatabaseField
    var lastSyncDate: Date? = null

    @DatabaseField
    @Transient
    var taskNumber: String? = null

    @DatabaseField
    @Transient
    var serviceGroupId: String? = null

    /**
     * The getter replaces null with an empty ArrayList and stores it, so it never returns null and
     * callers can add logs before ORMLite fills the collection.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "taskActionUpdateDetail")
    var statusLogs: MutableCollection<TaskStatusLog>? = null
        get() {
            if (field == null) {
                field = ArrayList()
            }
            return field
        }

    @DatabaseField
    var correlationId: String? = null

    @DatabaseField
    @Transient
    var isOnline: Boolean = false

    @DatabaseField
    var rowId: String? = null

    @DatabaseField
    var screen: String? = null

    @DatabaseField
    var taskId: String? = null

    fun toLogString(): String {
        val logString = java.lang.StringBuilder()
        logString.append("{ TaskNumber = ").append(taskNumber)
            .append(" , Action = ").append(action)
            .append(" , MobileID = ").append(mobileId)
        val taskId = taskId
        // Only an empty-string taskId switches to correlationId; a null taskId takes the else
        // branch and prints "TaskID = null".
        if (taskId?.isEmpty() == true) {
            logString.append(" , CorrelationID = ").append(correlationId)
                .append(" }")
        } else {
            logString.append(" , TaskID = ").append(this.taskId)
                .append(" }")
        }

        return logString.toString()
    }

    override fun toString(): String {
        return toLogString().toString()
    }
}

/**
 * Joins the entries with commas inside brackets, for example "[{...},{...}]" for two details, or
 * "[]" for an empty collection.
 */
fun Collection<TaskActionUpdateDetail>.toLogString(): String {
    val logString = java.lang.StringBuilder()
    logString.append("[").append(joinToString(",", transform = {it.toLogString().toString()})).append("]")
    return logString.toString()
}
