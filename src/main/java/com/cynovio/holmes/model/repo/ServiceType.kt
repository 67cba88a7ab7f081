/*
 * Maps a service type to the serviceType table and to JSON via Gson, and links it to its
 * ServiceGroup through the groupId column. Several flags use a database column and JSON key that
 * differ from the property name. Equality and hashing use only id, which must be initialized
 * before use.
 */
package com.cynovio.holmes.model.repo

import com.cynovio.holmes.model.view.TaskDisplayReference
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "serviceType")
class ServiceType {
  @DatabaseField
  var icon: String? = null
  
  @DatabaseField(id = true)
  lateinit var id: String
  
  @DatabaseField
  var name: String? = null

  @DatabaseField
  var taskDisplayReferenceFieldIdsString: String? = null
  
  @DatabaseField
  var taskDisplayReferenceSeparatorsString: String? = null
  
  /**
   * Has no column, so it is not stored and stays null after a read.
   */
  var mobileAndMaps: Array<TaskDisplayReference>? = null
    private set
  
  @DatabaseField
  var scanAndAttachmentsEnabled: Boolean = false
    private set
  
  @DatabaseField(columnName = "photoSynchingEnabled")
  @SerializedName("photoSynchingEnabled")
  var isAttachmentSyncEnabled: Boolean = false
    private set
  
  @DatabaseField
  var submissionMandatoryCheckEnabled: Boolean = false
    private set
  
  @DatabaseField(columnName = "allowSubmissionWithMissingFieldsEnabled")
  @SerializedName("allowSubmissionWithMissingFieldsEnabled")
  var isAllowSubmissionWithMissingFieldsEnabled: Boolean = false
    private set
  
  /**
   * The column default of 0 makes rows without a value read as false.
   */
  @DatabaseField(columnName = "doNotKeepDrafts", defaultValue = "0")
  @SerializedName("discardNewTasksOnMobile")
  var shouldDiscardDrafts: Boolean = false
  
  @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "groupId")
  var group: ServiceGroup? = null
  
  /**
   * This is not a column either; template links live in ServiceTypeTemplateInfo rows.
   */
  var templates: Collection<ServiceTypeTemplateInfo>? = null
  
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false
    val that = other as ServiceType
    
    return id == that.id
  }

  override fun hashCode(): Int {
    // Throws if called before id is assigned, because lateinit reports access before assignment.
    return id.hashCode()
  }

  companion object {
    private var dispatchAddressFieldId = "DispatchAddress"

    val DISPATCH_ADDRESS_FIELD_ID: String
      get() = dispatchAddressFieldId
  }

}
