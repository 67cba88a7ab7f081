/*
 * Describes a task status row in table taskStatus, keyed by id, with a label, a color and an
 * Android map icon value.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "taskStatus")
class TaskStatus
{
  @DatabaseField(id = true)
  var id: String? = null
  @DatabaseField
  var label: String? = null
  @DatabaseField
  var color: String? = null
  @DatabaseField
  var androidMapIcon: String? = null
}
