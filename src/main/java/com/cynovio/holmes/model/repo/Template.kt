/*
 * Maps a template row keyed by id, whose fields are TemplateField rows loaded together with it;
 * equality and hashing use id alone.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "template")
class Template
{
  @DatabaseField(columnName = "id", id = true, index = true)
  var id: String? = null
  // Reading it before it is set throws UninitializedPropertyAccessException.
  @DatabaseField
  lateinit var title: String
  // Loaded eagerly through TemplateField's template field, following nested foreign collections up
  // to three levels deep.
  @ForeignCollectionField(maxEagerLevel = 3, foreignFieldName = "template", eager = true)
  var fields: Collection<TemplateField>? = null
    private set
  @DatabaseField
  var lastModifiedDate: String? = null
    private set

  override fun equals(other: Any?): Boolean
  {
    if (this === other)
    {
      return true
    }
    if (other == null || Template::class.java != other.javaClass)
    {
      return false
    }
    val template = other as Template
    return id == template.id
  }

  override fun hashCode(): Int
  {
    return id?.hashCode() ?: 0
  }
}
