/*
 * Records one task status change as a row in table taskStatusLog, linking the task, its action
 * detail, its source and its agent. mobileId is the local key the database generates, while id is
 * only a plain column.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "taskStatusLog")
class TaskStatusLog
{
  @DatabaseField
  var countFollowingEdits: Int = 0
  @DatabaseField
  var countLevel2Edits: Int = 0
  // Set by the database when the row is created. The @Transient fields are marked transient on the
  // JVM, so serializers that honor that flag skip them.
  @DatabaseField(generatedId = true)
  @Transient
  var mobileId = 0
  @DatabaseField
  var id: String? = null
  @DatabaseField
  var timeStamp: Date? = null
  @DatabaseField
  var tenantId: String? = null
  // Stored as the taskActionId column. ORMLite creates the referenced detail on insert when it has
  // no id yet, and loads it whenever this row is read.
  @DatabaseField(columnName = "taskActionId", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
  @Transient
  var taskActionUpdateDetail: TaskActionUpdateDetail? =
      null
  @DatabaseField
  var taskId: String? = null
  @DatabaseField
  @Transient
  var mobileTaskId = 0
  @DatabaseField
  var taskNumber: String? = null
  @DatabaseField
  var source: String? = null
  @DatabaseField
  var sourceId: String? = null
  @DatabaseField
  var agent: String? = null
  @DatabaseField
  var agentId: String? = null
  @DatabaseField
  @Transient
  var action: String? = null
  @DatabaseField
  var taskStatus: String? = null
  @DatabaseField
  @Transient
  var isOnline = false
}
