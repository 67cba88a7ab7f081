/*
 * Stores forms through an ORMLite DAO and keeps each form's fields in step through the separate
 * field DAO. Creating or saving writes the form row first, then points every field back at it
 * (form and formObjectId) and writes the fields; deleting removes the fields before the form.
 * Saves turn SQLite "database is locked" errors into DatabaseLockedException.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.FormDao
import com.cynovio.holmes.dao.FormFieldDao
import com.cynovio.holmes.data.source.local.DatabaseLockedException
import com.cynovio.holmes.model.repo.Form
import com.j256.ormlite.dao.Dao
import java.util.concurrent.Callable

class FormOrmLiteDao(private val formDao: Dao<Form, Int>, private val fieldDao: FormFieldDao) : FormDao {

  override fun findAll(): List<Form> {
    return formDao.queryForAll()
  }

  override fun create(form: Form) {
    // The form is inserted before its fields so they can copy its objectId after the insert.
    formDao.create(form)

    form.fields?.let {
      it.forEach {
        // Update form
        it.form = form
        it.formObjectId = form.objectId
      }
      fieldDao.createAll(it.toList())
    }
  }

  override fun createAll(src: List<Form>) =
      src.forEach {
        this.create(it)
      }

  override fun save(src: List<Form>) =
      src.forEach {
        this.save(it)
      }

  override fun save(form: Form) = save(form, true)

  /**
   * When withFields is true, form.fields must be non-null; a null list throws inside the try and
   * is rethrown unchanged.
   */
  override fun save(form: Form, withFields: Boolean) {
    try {
      val formId = form.id

      // Try to get previous form reference if we don't have it configured
      if (form.formMobileId == 0 && formId != null) {
        // Looks up the stored form by its web id in the "id" column; if none is stored,
        // formMobileId stays 0.
        val previousForm = findByWebFormId(formId)
        if (previousForm != null) {
          form.formMobileId = previousForm.formMobileId
        }
      }

      this.formDao.createOrUpdate(form)

      if (withFields) {
        form.fields!!.forEach {
          it.form = form
          it.formObjectId = form.objectId

          fieldDao.save(it)
        }
      }

    }
    catch (e: Exception) {
      val exceptionMessage = e.message

      // Any other exception is rethrown as is.
      if (exceptionMessage != null && exceptionMessage.contains("database is locked"))
        throw DatabaseLockedException()

      throw e
    }
  }

  override fun callBatchTask(batchTasks: () -> Unit) {
    // Wraps the block in a Callable so ORMLite's callBatchTasks can run it as one batch.
    formDao.callBatchTasks(Callable { batchTasks() })
  }

  override fun find(id: Int): Form? {
    return formDao.queryForId(id)
  }

  @Throws(DataNotFoundException::class)
  override fun get(id: Int): Form {
    // find returns null for an unknown id, and get turns that into DataNotFoundException.
    return find(id) ?: throw DataNotFoundException("No Form with ID $id is found")
  }

  override fun delete(form: Form): Int {
    // Delete all fields under form, too
    form.fields?.let {
      if (it.isNotEmpty())
        it.forEach { fieldDao.delete(it) }
    }

    // Returns ORMLite's row count for the form alone, so the deleted fields are not counted.
    return formDao.delete(form)
  }

  override fun deleteByMobileTaskId(mobileTaskId: Int) {
    val forms = findByMobileTaskId(mobileTaskId)
    // Each form goes through delete, so its fields are removed too.
    forms.forEach {
      this.delete(it)
    }
  }

  override fun findByWebFormId(webFormId: String): Form? {

    val builder = formDao.queryBuilder()

    builder.where().eq("id", webFormId)

    return formDao.queryForFirst(builder.prepare())
  }

  override fun findByMobileTaskId(mobileTaskId: Int): List<Form> {
    val builder = formDao.queryBuilder()
    builder.where().eq("taskId", mobileTaskId)

    return builder.query()
  }

  companion object {

    private val TAG = FormOrmLiteDao::class.java.simpleName
  }

}
