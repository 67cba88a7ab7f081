/*
 * Places a TemplateInfo in a ServiceType's template list in the serviceTypeTemplateInfo table,
 * with an order number, a repeatable flag and a dependency string; two entries are equal when
 * their service type and template match.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "serviceTypeTemplateInfo")
class ServiceTypeTemplateInfo {
  @DatabaseField
  var dependency: String? = null
  
  @DatabaseField(generatedId = true)
  var id: Int = 0
  
  /**
   * Not auto-refreshed, so after a query this ServiceType holds only its id; equals still works
   * because ServiceType compares by id.
   */
  @DatabaseField(columnName = "serviceTypeId", foreign = true)
  var serviceType: ServiceType? = null
  
  @DatabaseField(columnName = "templateInfoId", foreign = true, foreignAutoRefresh = true)
  var template: TemplateInfo? = null
  
  @DatabaseField
  var sequence: Int = 0
  
  @DatabaseField
  var repeatable: Boolean = false
  
  constructor() {}
  
  override fun equals(o: Any?): Boolean {
    if (this === o) return true
    if (o == null || javaClass != o.javaClass) return false
    val that = o as ServiceTypeTemplateInfo
    
    return serviceType == that.serviceType &&
        template == that.template
  }
  
  override fun hashCode(): Int {
    // Requires both serviceType and template to be non-null.
    var result = serviceType!!.hashCode()
    result = 31 * result + template!!.hashCode()
    
    return result
  }
  
  constructor(serviceType: ServiceType, template: TemplateInfo, sequence: Int, isRepeatable: Boolean) {
    this.serviceType = serviceType
    this.template = template
    this.sequence = sequence
    this.repeatable = isRepeatable
  }
}
