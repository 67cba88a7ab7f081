/*
 * Maps one ORMLite row of the "updateTaskModel" table holding a task update; because eventId is
 * unique, inserting a second row with the same eventId fails.
 */
package com.cynovio.holmes.data.source.local.entity

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "updateTaskModel")
class UpdateTaskModelEntity(
        @DatabaseField
        val mobileTaskId: Int? = null,
        @DatabaseField(unique = true)
        val eventId: String? = null,
        @DatabaseField
        val updateTaskModel: String? = null,
        @DatabaseField
        val timestamp: Date? = null,
        @DatabaseField
        @Transient
        var isTaskOutgoing: Boolean? = null
) {
    /**
     * Set by ORMLite on insert and declared outside the constructor, so it stays 0 until the row
     * is created.
     */
    @DatabaseField(generatedId = true)
    var id: Int = 0
}
