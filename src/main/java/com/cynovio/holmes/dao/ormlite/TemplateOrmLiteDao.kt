/*
 * Persists Template records through an ORMLite Dao and passes their fields to TemplateFieldDao,
 * which in turn handles each field's ref data. Saving inserts the template before its fields, so
 * each field can point back to a stored template. Deleting removes the fields first and the
 * template last. Reads cover all rows, an id list, a single id and the newest lastModifiedDate,
 * and callBatchTask lets a caller group several DAO calls into one ORMLite batch.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.TemplateDao
import com.cynovio.holmes.dao.TemplateFieldDao
import com.cynovio.holmes.model.repo.Template
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

class TemplateOrmLiteDao(private val templateDao: Dao<Template, String>,
                         private val templateFieldDao: TemplateFieldDao) : TemplateDao {

  @Throws(SQLException::class)
  override fun create(src: Template) {
    throw NotImplementedException("Method not yet implemented")
  }

  @Throws(SQLException::class, DataNotFoundException::class)
  override fun get(id: String): Template {
    throw NotImplementedException("Method not yet implemented")
  }

  @Throws(SQLException::class)
  override fun save(src: List<Template>) {
    throw NotImplementedException("Method not yet implemented")
  }

  @Throws(SQLException::class)
  override fun findAll(templateIds: List<String>): List<Template> {
    val templates = templateDao.queryBuilder().where().`in`("id", templateIds).query()
    return templates
  }

  @Throws(SQLException::class)
  override fun findAll(): MutableList<Template> {
    val templateList = templateDao.queryForAll()
    return templateList
  }

  /**
   * Same MAX(lastModifiedDate) raw query as in TemplateInfoOrmLiteDao, run against the template
   * table. It returns null when no id matches.
   */
  @Throws(SQLException::class)
  override fun findLatestModifiedDate(templateInfoIds: List<String>): String? {
    val qb = templateDao.queryBuilder()
    qb.selectRaw("MAX(lastModifiedDate)")
    qb.where().`in`("id", templateInfoIds)
    val results = templateDao.queryRaw(qb.prepareStatementString())
    return results.firstResult[0]
  }

  /**
   * A template whose fields list is null is not stored at all. An empty list still inserts the
   * template row, and no fields are saved.
   */
  @Throws(SQLException::class)
  override fun save(src: Template) {
    if (src.fields != null) {
      templateDao.create(src)
      src.fields?.forEach {
        // The back-reference is set before saving, so each field row is written with this template
        // as its owner.
        it.template = src
        templateFieldDao.save(it)
      }
    }
  }

  /**
   * Each field delete also removes that field's ref data. The returned count covers only the
   * template row, not the field rows.
   */
  @Throws(SQLException::class)
  override fun delete(template: Template): Int {
    if (!template.fields.isNullOrEmpty()) {
      for (field in template.fields!!) {
        templateFieldDao.delete(field)
      }
    }
    return templateDao.delete(template)
  }

  @Throws(SQLException::class)
  override fun find(id: String): Template? {
    // Returns the first row whose id equals id, or null when there is none.
    return templateDao.queryBuilder().where().eq("id", id).queryForFirst()
  }

  /**
   * Runs batchTasks inside ORMLite's callBatchTasks on the template Dao, so the DAO calls made in
   * the lambda run as one batch on that connection.
   */
  override fun callBatchTask(batchTasks: () -> Unit) {
    templateDao.callBatchTasks {
      batchTasks()
    }
  }

  companion object {
    val TAG: String = TemplateOrmLiteDao::class.java.simpleName
  }
}
