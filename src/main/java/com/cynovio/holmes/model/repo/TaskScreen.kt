/*
 * Holds a task screen row stored through ORMLite, where list and array settings live in private
 * JSON string columns and the public properties are plain in-memory values. Each such property's
 * getter returns its own value when one is set; otherwise it parses the matching string column
 * through GsonUtil on every read and does not keep the result. objectToString copies set
 * properties into still-empty string columns, so it has to run before a screen is saved for those
 * values to reach the table. The permission checks, action lookups and taskType all read through
 * these getters, and equality depends only on id.
 */
package com.cynovio.holmes.model.repo

import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.TaskQueue
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.ArrayList
import com.google.common.reflect.TypeToken
import com.google.gson.annotations.SerializedName

@DatabaseTable(tableName = "taskScreen")
class TaskScreen
{
  companion object
  {
    // isPending compares url against this value.
    private var TASK_SCREEN_PENDING_SYNC = "mobile-pending-sync"
  }

  // Primary key; equals and hashCode use only this value.
  @DatabaseField(id = true)
  var id: String? = null
  @DatabaseField
  var url: String? = null
  @DatabaseField
  var title: String? = null
  // When a property is not set, its getter parses it from the matching JSON string column without storing the result
  var assigned: Array<String>? = null
    get()
    {
      val assignedString = assignedString
      if (field == null && assignedString != null)
      {
        return GsonUtil.toStringArray(assignedString)
      }
      return field
    }
  @DatabaseField
  private var assignedString: String? = null
  @DatabaseField
  private var filtersString: String? = null
  @DatabaseField
  private var createdString: String? = null
  // taskCount and sequence carry no @DatabaseField, so they are not stored as columns.
  var taskCount: Long = 0
  // Annotation SerializedName binds the JSON key "displayStandardFields", and the column uses the same name.
  @SerializedName(value = "displayStandardFields")
  @DatabaseField(columnName = "displayStandardFields")
  var isDisplayStandardFields: Boolean = false
  @DatabaseField
  private var actionString: String? = null
  var sequence: Int = 0
    private set
  var filters: List<String>? = null
    get()
    {
      val filtersString = filtersString
      if (field == null && filtersString != null)
      {
        return GsonUtil.fromJsonList(filtersString)
      }
      return field
    }
  var created: Array<String>? = null
    get()
    {
      val createdString = createdString
      if (field == null && createdString != null)
      {
        return GsonUtil.toStringArray(createdString)
      }
      return field
    }
  var actions: List<Action>? = null
    get()
    {
      // A TypeToken is needed because the generic List<Action> type is erased at runtime; the
      // parsed list is returned but not stored in the field.
      if (field == null && actionString != null)
      {
        return GsonUtil.gson.fromJson<List<Action>>(actionString, object : TypeToken<List<Action>>() {}.type)
      }
      return field
    }

  @DatabaseField
  private var editedString: String? = null
  // Private and never assigned, so its value always comes from editedString.
  private val edited: Array<String>? = null
    get()
    {
      val editedString = editedString
      if (field == null && editedString != null)
      {
        return GsonUtil.toStringArray(editedString)
      }
      return field
    }

  @DatabaseField
  private var queuesString: String? = null
  var queues: Array<TaskQueue>? = null
    get()
    {
      return if (field == null)
      {
        GsonUtil.fromJson(queuesString, Array<TaskQueue>::class.java)
      }
      else field
    }

  @DatabaseField
  private var formEditedString: String? = null
  var formEdited: Array<String>? = null
    get()
    {
      val formEditedString = formEditedString
      if (field == null && formEditedString != null)
      {
        return GsonUtil.toStringArray(formEditedString)
      }
      return field
    }

  // Precondition: actions must resolve to non-null, either from the field or from actionString, or
  // the !! throws NullPointerException. Returns the first action whose label matches exactly, or
  // null when none does.
  fun getActionByLabel(actionLabel: String): Action?
  {
    return actions!!.firstOrNull { it.label == actionLabel }
  }

  // Keeps the actions whose statusFilter contains status, in the order of actions. A null status
  // returns an empty list without reading actions, while null actions or a null statusFilter
  // throws.
  fun getSupportedAction(status: String?): List<Action>
  {
    val supportedActionsList: MutableList<Action> = ArrayList()
    if (status == null)
    {
      // No support
      return supportedActionsList
    }
    for (action in actions!!)
    {
      val assignedStatus = action.statusFilter

      if (assignedStatus!!.contains(status))
      {
        supportedActionsList.add(action)
      }
    }
    return supportedActionsList
  }

  fun isAssigned(): Boolean
  {
    return assigned != null && assigned!!.isNotEmpty()
  }

  fun isAllowedToEditTask(): Boolean
  {
    return edited != null && edited!!.isNotEmpty()
  }

  fun isAllowedToEditForm(): Boolean
  {
    return formEdited != null && formEdited!!.isNotEmpty()
  }

  // Derived from created: for example created = ["x"] gives 2, while a null or empty created gives
  // 1.
  val taskType: Int
    get() = if (isAllowedToCreateTask) 2 else 1

  // Only fills a string column that is still null, so a column that already holds JSON is kept
  // even if its property has changed since. For example, assigned = ["a"] with a null
  // assignedString stores the JSON of ["a"].
  fun objectToString()
  {
    if (actionString == null && actions != null)
    {
      actionString = GsonUtil.gson.toJson(actions, object : TypeToken<List<Action>>() {}.type)
    }
    if (filtersString == null && filters != null)
    {
      filtersString = GsonUtil.toJson(filters)
    }
    if (assignedString == null && assigned != null)
    {
      assignedString = GsonUtil.toJson(assigned)
    }
    if (createdString == null && created != null)
    {
      createdString = GsonUtil.toJson(created)
    }
    if (queuesString == null && queues != null)
    {
      queuesString = GsonUtil.toJson(queues)
    }
    if (editedString == null && edited != null)
    {
      editedString = GsonUtil.toJson(edited)
    }
    if (formEditedString == null && formEdited != null)
    {
      formEditedString = GsonUtil.toJson(formEdited)
    }
  }

  val isCreated: Boolean
    get() = created != null && created!!.isNotEmpty()
  val isAllowedToCreateTask: Boolean
    get() = created != null && created!!.isNotEmpty()
  val isEdited: Boolean
    get() = edited != null && edited!!.isNotEmpty()
  val isPending: Boolean
    get() = TASK_SCREEN_PENDING_SYNC == url
  // True only when actions resolves to an empty list; null actions give false.
  val isReadyForSyncing: Boolean
    get() = actions != null && actions!!.isEmpty()

  // Requires the exact TaskScreen class, so subclass instances never compare equal. Two screens
  // with null ids are equal.
  override fun equals(other: Any?): Boolean
  {
    if (this === other)
    {
      return true
    }
    if (other == null || TaskScreen::class.java != other.javaClass)
    {
      return false
    }
    val that = other as TaskScreen
    return id == that.id
  }

  override fun hashCode(): Int
  {
    return id?.hashCode() ?: 0
  }
}
