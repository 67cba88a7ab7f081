/*
 * Persists template fields through an ORMLite Dao keyed by String id, and carries each field's
 * optional ref data along through TemplateFieldRefDataDao. Saving writes the ref data before it
 * inserts the field. Deleting removes the ref data before the field. A caller hands over one
 * TemplateField, and both tables change together. Lookups by one id or by a list of ids go
 * straight to the ORMLite Dao.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.TemplateFieldDao
import com.cynovio.holmes.dao.TemplateFieldRefDataDao
import com.cynovio.holmes.model.repo.TemplateField
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

class TemplateFieldOrmLiteDao(private val templateFieldDao: Dao<TemplateField, String>,
                       private val templateFieldRefDataDao: TemplateFieldRefDataDao) : TemplateFieldDao {

  @Throws(SQLException::class)
  override fun findAll(): List<TemplateField> {
    throw NotImplementedException("Method not yet implemented")
  }

  @Throws(SQLException::class)
  override fun create(src: TemplateField) {
    throw NotImplementedException("Method not yet implemented")
  }

  @Throws(SQLException::class, DataNotFoundException::class)
  override fun get(id: String): TemplateField {
    throw NotImplementedException("Method not yet implemented")
  }

  @Throws(SQLException::class)
  override fun save(src: List<TemplateField>) {
    throw NotImplementedException("Method not yet implemented")
  }

  /**
   * The whole save is timed with DurationCalculator, and the time is logged only after the insert
   * returns. An SQLException from either write propagates before that log line.
   */
  @Throws(SQLException::class)
  override fun save(src: TemplateField) {
    Logger.d(TAG, "Saving template field [${src.label}|${src.id}]")
    val startTime = DurationCalculator()
    src.objectToString()
    // refData is copied into a local so that the null check and the save see the same value, which
    // lets Kotlin smart-cast it to non-null.
    val refData = src.refData
    if (refData != null) {
      templateFieldRefDataDao.save(refData)
    }
    // create inserts the row rather than upserting it, unlike the createOrUpdate used for ref
    // data, so a field id already in the table makes the database reject the insert.
    templateFieldDao.create(src)
    Logger.d(TAG, "Done template field [${src.label}|${src.id}], duration ${startTime.end().getFormattedTime()}")
  }

  /**
   * Returns only the count of field rows deleted; the count from the ref-data delete is discarded.
   */
  @Throws(SQLException::class)
  override fun delete(src: TemplateField): Int {
    if (src.refData != null) {
      templateFieldRefDataDao.delete(src.refData!!)
    }
    return templateFieldDao.delete(src)
  }

  @Throws(SQLException::class)
  override fun find(id: String): TemplateField? {
    return templateFieldDao.queryForId(id)
  }

  /**
   * Matches rows whose id column is in ids; an id that is not in the table is simply absent from
   * the result.
   */
  override fun find(ids: List<String>): List<TemplateField> {
    return templateFieldDao.queryBuilder().where().`in`("id", ids).query()
  }

  companion object {
    val TAG: String = TemplateFieldOrmLiteDao::class.java.simpleName
  }
}
