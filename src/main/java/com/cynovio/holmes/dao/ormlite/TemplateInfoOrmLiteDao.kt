/*
 * Persists TemplateInfo records through an ORMLite Dao keyed by String id. It upserts on save,
 * deletes one record or many, and queries for the newest lastModifiedDate among a set of ids.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.TemplateInfoDao
import com.cynovio.holmes.model.repo.TemplateInfo
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

class TemplateInfoOrmLiteDao(private val templateInfoDao: Dao<TemplateInfo, String>) : TemplateInfoDao {

  @Throws(SQLException::class)
  override fun findAll(): List<TemplateInfo> {
    throw NotImplementedException("Method not yet implemented")
  }

  @Throws(SQLException::class)
  override fun create(src: TemplateInfo) {
    throw NotImplementedException("Method not yet implemented")
  }

  @Throws(SQLException::class)
  override fun find(id: String): TemplateInfo? {
    throw NotImplementedException("Method not yet implemented")
  }

  @Throws(SQLException::class, DataNotFoundException::class)
  override fun get(id: String): TemplateInfo {
    throw NotImplementedException("Method not yet implemented")
  }

  @Throws(SQLException::class)
  override fun save(src: List<TemplateInfo>) {
    throw NotImplementedException("Method not yet implemented")
  }

  /**
   * A List argument binds to this Int-returning overload rather than the Collection one below,
   * because Kotlin picks the more specific parameter type. Both overloads delete every given
   * record.
   */
  override fun delete(src: List<TemplateInfo>): Int {
    return templateInfoDao.delete(src)
  }

  @Throws(SQLException::class)
  override fun delete(templateInfos: Collection<TemplateInfo>) {
    templateInfoDao.delete(templateInfos)
  }

  @Throws(SQLException::class)
  override fun save(src: TemplateInfo) {
    templateInfoDao.createOrUpdate(src)
  }

  /**
   * Builds SELECT MAX(lastModifiedDate) with WHERE id IN (templateInfoIds), runs it as a raw query
   * and returns the single column of its one result row as text. For example, matching rows
   * holding 3 and 7 give "7". When no id matches, MAX yields SQL NULL and the method returns null.
   */
  @Throws(SQLException::class)
  override fun findLatestModifiedDate(templateInfoIds: List<String>): String? {
    val qb = templateInfoDao.queryBuilder()
    qb.selectRaw("MAX(lastModifiedDate)")
    qb.where().`in`("id", templateInfoIds)
    val results = templateInfoDao.queryRaw(qb.prepareStatementString())
    return results.firstResult[0]
  }

  @Throws(SQLException::class)
  override fun delete(src: TemplateInfo): Int {
    return templateInfoDao.delete(src)
  }
}
