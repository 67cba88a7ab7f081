/*
 * Links one ServiceGroup, TaskScreen and ServiceType in the serviceGroupTaskScreenInfo table,
 * loading all three objects when a row is read; equality uses the three references, not the
 * generated id.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "serviceGroupTaskScreenInfo")
class ServiceTypeInfo {
  
  @DatabaseField(generatedId = true)
  var id: Int = 0
  
  @DatabaseField(columnName = "serviceGroupId", foreign = true, foreignAutoRefresh = true)
  var serviceGroup: ServiceGroup? = null
  
  @DatabaseField(columnName = "taskScreenId", foreign = true, foreignAutoRefresh = true)
  var taskScreen: TaskScreen? = null

  @DatabaseField(columnName = "serviceTypeId", foreign = true, foreignAutoRefresh = true)
  var serviceType: ServiceType? = null

  constructor() {}

  override fun equals(o: Any?): Boolean {
    if (this === o) return true
    if (o == null || javaClass != o.javaClass) return false
    val that = o as ServiceTypeInfo
    // ServiceGroup and ServiceType compare by id, so a reference loaded separately with the same
    // id still counts as equal.
    return serviceGroup == that.serviceGroup && serviceType == that.serviceType &&
            taskScreen == that.taskScreen
  }
  
  override fun hashCode(): Int {
    // Needs all three references to be non-null; a missing one throws NullPointerException.
    var result = serviceGroup!!.hashCode()
    result = 31 * result + taskScreen!!.hashCode()
    result = 31 * result + serviceType!!.hashCode()
    
    return result
  }
  
  constructor(taskScreen: TaskScreen, serviceGroup: ServiceGroup, serviceType: ServiceType) {
    this.serviceGroup = serviceGroup
    this.taskScreen = taskScreen
    this.serviceType = serviceType
  }
  
}
