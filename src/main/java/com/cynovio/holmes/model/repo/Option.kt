/*
 * Stores one selectable value for a form field as a row of the option table, linked to its
 * FormField by the fieldId column.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import java.io.Serializable

@DatabaseTable(tableName = "option")
class Option : Serializable {
  
  /**
   * Marked transient, so Java serialization of an Option carries only value.
   */
  @DatabaseField(generatedId = true)
  @Transient
  var mobileOptionId: Int = 0
  
  @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "fieldId")
  @Transient
  var field: FormField? = null
  
  @DatabaseField
  var value: String? = null
  
  constructor()
  
  constructor(value: String) {
    this.value = value
  }
  
  companion object {
    private val serialVersionUID = -2776337507624402436L
  }
  
}
