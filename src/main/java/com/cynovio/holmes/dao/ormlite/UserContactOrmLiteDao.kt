/*
 * Stores UserContact rows keyed by String through an OrmLite Dao. find and get differ in how they
 * report a missing row: find logs a query failure and returns null, while get turns both a missing
 * row and a query failure into DataNotFoundException. Bulk save inserts inside one OrmLite batch,
 * and delete() clears the whole table.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.UserContactDao
import com.cynovio.holmes.model.repo.UserContact
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException
import java.util.concurrent.Callable

/**
 * Implementation of UserContactDao with OrmLite.
 *
 *
 * @param userContactDao Dao of the entity UserContact.
 */
class UserContactOrmLiteDao(
        private val userContactDao: Dao<UserContact, String>
) : UserContactDao {

    companion object {
        private val TAG = UserContactDao::class.java.simpleName
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun findAll(): List<UserContact> {
        return userContactDao.queryForAll()
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun find(id: String): UserContact? {
        return try {
            userContactDao.queryForId(id)
        } catch (exception: SQLException) {
            // The SQLException is swallowed after logging, so callers cannot tell a failed query
            // from an absent contact, because both give null.
            Logger.e(TAG, "[findById] query failed", exception)
            null
        }
    }

    /** @inherit */
    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(id: String) = try {
        userContactDao.queryForId(id) ?: throw DataNotFoundException("UserContact.get query failed")
    } catch (exception: SQLException) {
        // Only the id goes into the message, and the original SQLException is not kept as a cause.
        throw DataNotFoundException("""UserContact.get query failed: $id """)
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun save(src: List<UserContact>) {
        try {
            // Each contact is inserted with create, so an id that is already stored makes the
            // insert fail, and any exception is rethrown as SQLException carrying only its
            // message.
            userContactDao.callBatchTasks(Callable<Void>({
                src.forEach { userContactDao.create(it) }
                null
            }))
        } catch (exception: Exception) {
            throw SQLException(exception.message)
        }
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun delete() {
        // A delete builder with no where clause matches every row.
        userContactDao.deleteBuilder().delete()
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun save(src: UserContact) {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun create(src: UserContact) {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun delete(src: UserContact): Int {
        throw NotImplementedException("Method not yet implemented")
    }
}
