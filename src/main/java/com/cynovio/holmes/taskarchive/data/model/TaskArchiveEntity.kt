/*
 * Maps archived tasks to the ORMLite table taskArchive and converts between that entity and the
 * domain TaskArchive. The companion extension from and the extension toTaskArchive copy the same
 * fourteen values by position. Both argument lists must therefore follow the constructor's order
 * exactly whenever a column is added, removed or reordered, or values land in the wrong fields.
 */
package com.cynovio.holmes.taskarchive.data.model

import com.cynovio.holmes.data.source.local.entity.TaskSnapshotEntity
import com.cynovio.holmes.model.TaskPriority
import com.cynovio.holmes.taskarchive.domain.model.TaskArchive
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

/**
 * mobileTaskId is the primary key, so saving an archive with an existing id targets the same row.
 * snapshot is stored only as its id in the snapshotId column and isn't refreshed when the row
 * loads. Every parameter has a default, so Kotlin also emits the no-argument constructor that
 * ORMLite can use.
 */
@DatabaseTable(tableName = "taskArchive")
class TaskArchiveEntity constructor(
    @DatabaseField(id=true) var mobileTaskId: Int = 0,
    @DatabaseField var taskNumber: String = "",
    @DatabaseField var serviceGroup: String = "",
    @DatabaseField var displayText: String = "",
    @DatabaseField var archiveDate: Date = Date(0),
    @DatabaseField var hasAttachment: Boolean = false,
    @DatabaseField var priority: Int = TaskPriority.NormalPriority.intValue,
    @DatabaseField var dispatchDate: Date? = null,
    @DatabaseField var hasDispatchAddress: Boolean = false,
    @DatabaseField var taskNumberPrefix: String = "",
    @DatabaseField var serviceBgColor: String? = null,
    @DatabaseField(columnName = "snapshotId", foreign = true, foreignAutoRefresh = false) var snapshot: TaskSnapshotEntity? = null,
    @DatabaseField var taskStatus: String = "",
    @DatabaseField var isValid: Boolean = false
) {

    /**
     * The empty companion lets from be declared as an extension and called as
     * TaskArchiveEntity.from(archive).
     */
    companion object
}

fun TaskArchiveEntity.Companion.from(taskArchive: TaskArchive): TaskArchiveEntity {
    return TaskArchiveEntity(
        taskArchive.mobileTaskId,
        taskArchive.taskNumber,
        taskArchive.serviceGroup,
        taskArchive.displayText,
        taskArchive.archiveDate,
        taskArchive.hasAttachment,
        taskArchive.priority,
        taskArchive.dispatchDate,
        taskArchive.hasDispatchAddress,
        taskArchive.taskNumberPrefix,
        taskArchive.serviceBgColor,
        taskArchive.snapshot,
        taskArchive.taskStatus,
        taskArchive.isValid
    )
}

fun TaskArchiveEntity.toTaskArchive(): TaskArchive {
    return TaskArchive(
        this.mobileTaskId,
        this.taskNumber,
        this.serviceGroup,
        this.displayText,
        this.archiveDate,
        this.hasAttachment,
        this.priority,
        this.dispatchDate,
        this.hasDispatchAddress,
        this.taskNumberPrefix,
        this.serviceBgColor,
        this.snapshot,
        this.taskStatus,
        this.isValid
    )
}
