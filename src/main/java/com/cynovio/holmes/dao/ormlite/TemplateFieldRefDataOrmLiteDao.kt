/*
 * Stores and removes TemplateFieldRefData rows through an ORMLite Dao keyed by String id, and
 * serves as the cascade target that TemplateFieldOrmLiteDao calls when it saves or deletes a
 * field.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.TemplateFieldRefDataDao
import com.cynovio.holmes.model.repo.TemplateFieldRefData
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

class TemplateFieldRefDataOrmLiteDao(private val templateFieldRefDataDao: Dao<TemplateFieldRefData, String>)
  : TemplateFieldRefDataDao {

  @Throws(SQLException::class)
  override fun findAll(): List<TemplateFieldRefData> {
    throw NotImplementedException("Method not yet implemented")
  }

  @Throws(SQLException::class)
  override fun create(src: TemplateFieldRefData) {
    throw NotImplementedException("Method not yet implemented")
  }

  @Throws(SQLException::class)
  override fun find(id: String): TemplateFieldRefData? {
    throw NotImplementedException("Method not yet implemented")
  }

  @Throws(SQLException::class, DataNotFoundException::class)
  override fun get(id: String): TemplateFieldRefData {
    throw NotImplementedException("Method not yet implemented")
  }

  @Throws(SQLException::class)
  override fun save(src: List<TemplateFieldRefData>) {
    throw NotImplementedException("Method not yet implemented")
  }

  /**
   * Returns the row count ORMLite reports for the delete: 1 when the row existed and 0 when it did
   * not.
   */
  @Throws(SQLException::class)
  override fun delete(src: TemplateFieldRefData): Int {
    return templateFieldRefDataDao.delete(src)
  }

  /**
   * createOrUpdate updates the row when one with the same id exists and inserts it otherwise.
   * Saving the same ref data again, for example through a second save of its field, therefore does
   * not fail on a duplicate id.
   */
  @Throws(SQLException::class)
  override fun save(src: TemplateFieldRefData) {
    templateFieldRefDataDao.createOrUpdate(src)
  }
}
