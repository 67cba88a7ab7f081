/*
 * Stores UserGrant rows keyed by String through an OrmLite Dao, offering an existence check by
 * securable, batch insertion and full deletion. UserRoleOrmLiteDao.save drives this class: it
 * calls deleteAll and then calls save once per role, all within its own batch.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.UserGrantDao
import com.cynovio.holmes.model.repo.UserGrant
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException
import java.util.concurrent.Callable

/**
 * Implementation of UserGrantDao with OrmLite.
 *
 *
 * @param userGrantDao Dao of the entity UserGrant.
 */
class UserGrantOrmLiteDao(
        private val userGrantDao: Dao<UserGrant, String>
) : UserGrantDao {

    /** @inherit */
    @Throws(SQLException::class)
    override fun findBySecurable(securable: String): Boolean {
        // Counts the matching rows instead of loading them, so any count of one or more gives
        // true.
        return userGrantDao.queryBuilder().where().eq("securable", securable).countOf() > 0
    }
    /** @inherit */
    @Throws(SQLException::class)
    override fun findAll(): List<UserGrant> {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun find(id: String): UserGrant {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(id: String): UserGrant {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun save(src: UserGrant) {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun save(grants: List<UserGrant>) {
        try {
            // Grants are inserted with create, not createOrUpdate, so a grant whose id is already
            // stored fails the batch, and the failure is rethrown as SQLException with only the
            // original message.
            userGrantDao.callBatchTasks(Callable<Void>({
                grants.forEach { userGrantDao.create(it) }
                null
            }))
        } catch (exception: Exception) {
            throw SQLException(exception.message)
        }
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun create(src: UserGrant) {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun delete(src: UserGrant): Int {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun deleteAll() {
        // Every grant is loaded into memory and deleted by its own call, so clearing n rows costs
        // one query plus n deletes.
        for (g in userGrantDao.queryForAll()) {
            userGrantDao.delete(g)
        }
    }
}
