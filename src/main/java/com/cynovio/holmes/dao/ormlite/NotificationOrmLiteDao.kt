/*
 * Reads, creates and batch-updates notifications in an ORMLite DAO keyed by Int, and runs raw SQL
 * supplied by callers for purging and status changes. findAll, create and the raw-SQL methods log
 * failures under TAG and carry on, while the list save rethrows them.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.NotificationDao
import com.cynovio.holmes.model.repo.Notification
import com.j256.ormlite.dao.Dao
import java.sql.SQLException
import java.util.concurrent.Callable

class NotificationOrmLiteDao(private val notificationDao: Dao<Notification, Int>) : NotificationDao {

  override fun findAll(): List<Notification> {

    val qb = notificationDao.queryBuilder()
    try {
      return qb.query()
    }
    catch (se: SQLException) {
      // On a failed query the method returns an empty list, so callers cannot tell it from an
      // empty table.
      Logger.e(TAG, "[findAll] query failed $se", se)

      return emptyList()
    }
  }

  override fun create(notification: Notification) {
    try {
      this.notificationDao.create(notification)
    }
    catch (se: SQLException) {
      Logger.e(TAG, "[create] query failed $se", se)
    }
  }

  override fun save(src: List<Notification>) {
    try {
      this.notificationDao.callBatchTasks(Callable {
        // Uses update, so notifications not already stored are not inserted; the whole list runs
        // in one batch.
        src.forEach { notificationDao.update(it) }
      })
    }
    catch (e: Exception) {
      throw SQLException(e.message)
    }
  }

  override fun save(notification: Notification) {
    TODO("Method not yet implemented.")
  }

  override fun delete(notification: Notification): Int {
    TODO("Method not yet implemented.")
  }

  override fun find(source: Int): Notification {
    TODO("Method not yet Implemented.")
  }

  override fun get(source: Int): Notification {
    TODO("Method not yet implemented.")
  }

  override fun purgeNotifications(query: String) {
    try {
      // The query string runs exactly as given, with no bound arguments, and errors are only
      // logged.
      this.notificationDao.executeRawNoArgs(query)
    }
    catch (e: Exception) {
      Logger.e(TAG, "[purgeNotifications] query failed $e", e)
    }
  }

  override fun updateStatus(query: String) {
    try {
      this.notificationDao.executeRaw(query)
    }
    catch (e: Exception) {
      Logger.e(TAG, "[updateStatus] query failed $e", e)
    }
  }

  companion object {

    private val TAG = NotificationOrmLiteDao::class.java.simpleName
  }

}
