/*
 * Maps one ORMLite row of the "taskSnapshot" table and converts it to and from the domain
 * TaskSnapshot, field for field.
 */
package com.cynovio.holmes.data.source.local.entity

import com.cynovio.holmes.tasksnapshot.domain.model.TaskSnapshot
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "taskSnapshot")
class TaskSnapshotEntity(
        @DatabaseField val mobileTaskId: Int = 0,
        @DatabaseField val taskSnapshot: String? = null,
        @DatabaseField(generatedId = true) var id: Int = 0,
        @DatabaseField var dateCreated: Date? = null,
        @DatabaseField var taskStatus: String? = null
) {
    /**
     * Left empty so that `from` can be declared as an extension and called as
     * TaskSnapshotEntity.from(...).
     */
    companion object
}

/**
 * The `!!` casts throw NullPointerException when taskSnapshot, dateCreated or taskStatus is null,
 * for example a row saved with the constructor defaults.
 */
fun TaskSnapshotEntity.toTaskSnapshot() = TaskSnapshot(
        this.mobileTaskId,
        this.taskSnapshot!!,
        this.id,
        this.dateCreated!!,
        this.taskStatus!!
)

fun TaskSnapshotEntity.Companion.from(taskSnapshot: TaskSnapshot) = TaskSnapshotEntity(
        taskSnapshot.mobileTaskId,
        taskSnapshot.taskSnapshot,
        taskSnapshot.id,
        taskSnapshot.dateCreated,
        taskSnapshot.taskStatus
)
