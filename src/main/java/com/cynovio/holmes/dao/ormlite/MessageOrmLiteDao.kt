/*
 * Reads and writes chat messages in an ORMLite DAO keyed by a String, with queries by contact,
 * read flag and timestamp. A list of messages is written inside one callBatchTasks call, and
 * deleting read messages turns "database is locked" errors into DatabaseLockedException.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.MessageDao
import com.cynovio.holmes.data.source.local.DatabaseLockedException
import com.cynovio.holmes.model.repo.Message
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.field.DataType
import java.sql.SQLException
import java.util.Date
import java.util.concurrent.Callable

class MessageOrmLiteDao(private val messageDao: Dao<Message, String>) : MessageDao {

  override fun findAll(): List<Message> {
    TODO("Method not yet implemented")
  }

  override fun create(src: Message) {
    TODO("Method not yet implemented")
  }

  override fun save(messages: List<Message>) {
    try {
      // Each message goes through the single save, so it is created or updated; any failure is
      // rethrown as an SQLException carrying only the original message.
      this.messageDao.callBatchTasks(Callable<Void?> {
        messages.forEach {
          this.save(it)
        }
        null
      })
    }
    catch (e: Exception) {
      throw SQLException(e.message)
    }
  }

  override fun save(message: Message) {
    this.messageDao.createOrUpdate(message)
  }

  override fun delete(message: Message): Int {
    return this.messageDao.delete(message)
  }

  override fun find(source: Int): Message {
    TODO("Method not yet implemented")
  }

  override fun get(source: Int): Message {
    TODO("Method not yet implemented")
  }

  /**
   * Returns unread messages from every contact, in no set order.
   */
  override fun getAllUnreadConversation() = messageDao.queryBuilder().where().eq("read", false).query()

  override fun getConversation(selectedContactId: String): List<Message> {
    val qb = messageDao.queryBuilder()
    // Matches messages sent by or to the contact: for id "7", rows with fromId = 7 or toId = 7,
    // oldest first.
    val where = qb.where().eq("fromId", selectedContactId)
    where.or().eq("toId", selectedContactId)
    qb.orderBy("timestamp", true)

    return where.query()
  }

  override fun findLatestModifiedDate(): Date? {

    val qb = messageDao.queryBuilder()
    // Selects only MAX(timestamp), and DATE_LONG makes that one column come back as a Date.
    qb.selectRaw("MAX(timestamp)")
    val statementString = qb.prepareStatementString()
    val result = messageDao.queryRaw(statementString, arrayOf(DataType.DATE_LONG))

    val lastConv: Array<Any> = result.firstResult
    val lastModifiedDate = lastConv[0] as Date

    return lastModifiedDate
  }

  override fun deleteAllRead() {

    try {
      // Removes every message whose read flag is true; lock errors become DatabaseLockedException
      // and other errors are rethrown.
      val qb = messageDao.deleteBuilder()
      qb.where().eq("read", true)
      qb.delete()
    }
    catch (e: Exception) {
      val exceptionMessage = e.message

      if (exceptionMessage != null && exceptionMessage.contains("database is locked")) {
        throw DatabaseLockedException()
      }

      throw e
    }
  }

  override fun getUnreadConversation(selectedContactId: String): List<Message> {

    val qb = messageDao.queryBuilder()
    // Returns only unread messages from the contact; messages sent to the contact are left out.
    qb.where().eq("fromId", selectedContactId).and().eq("read", false)
    return qb.query()
  }

  override fun getUnreadConversation(): List<Message> {

    return messageDao.queryBuilder().where().eq("read", false).query()
  }

}
