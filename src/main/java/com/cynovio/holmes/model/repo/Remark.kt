/*
 * Maps a remark on a task, with an optional attachment, to the remark table.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import java.util.Date

@DatabaseTable(tableName = "remark")
class Remark(
    @DatabaseField(foreign = true, columnName = "taskId") @Transient var task: Task? = null,
    @DatabaseField(generatedId = true) var mobileRemarkId: Int = 0,
    @DatabaseField(unique = true) var id: String? = null,
    @DatabaseField var author: String? = null,
    @DatabaseField var message: String? = null,
    @DatabaseField(dataType = DataType.DATE_LONG) var timestamp: Date? = null,
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "attachmentId", maxForeignAutoRefreshLevel = 3) var attachment: TaskAttachment? = null
) {
  
}
