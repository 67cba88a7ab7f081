/*
 * Stores UserRole rows keyed by String and writes each role's grants through UserGrantDao. save
 * replaces all stored grants with those of the given roles. UserOrmLiteDao.save calls deleteAll on
 * this class before calling save, so together they replace the whole set of roles and grants.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.UserGrantDao
import com.cynovio.holmes.dao.UserRoleDao
import com.cynovio.holmes.model.repo.UserRole
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException
import java.util.concurrent.Callable

/**
 * Implementation of UserRoleDao with OrmLite.
 *
 *
 * @param userRoleDao Dao of the entity UserRole.
 * @param userGrantDao Dao of the entity UserGrant.
 */
class UserRoleOrmLiteDao(
        private val userRoleDao: Dao<UserRole, String>,
        private val userGrantDao: UserGrantDao
) : UserRoleDao {

    /** @inherit */
    @Throws(SQLException::class)
    override fun findAll(): List<UserRole> {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun find(id: String): UserRole {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(id: String): UserRole {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun save(src: UserRole) {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun save(src: List<UserRole>) {
        try {
            userRoleDao.callBatchTasks(Callable<Void>({
                // Grants are cleared first, so after save only the grants of the roles in src
                // remain, and roles themselves are not cleared here.
                userGrantDao.deleteAll()

                src.forEach {
                    val role = it
                    // The role row is created before its grants, so each grant refers to a role
                    // that is already stored.
                    userRoleDao.create(it)

                    // A role with null grants throws here, and like any exception in the batch it
                    // is rethrown as SQLException.
                    it.grants!!.forEach { it.role = role }
                    // This call opens a nested batch inside the outer one.
                    userGrantDao.save(ArrayList(it.grants!!))
                }
                null
            }))
        } catch (exception: Exception) {
            throw SQLException(exception.message)
        }
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun create(src: UserRole) {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun delete(src: UserRole): Int {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun deleteAll() {
        // Each role is loaded and then deleted by its own call, one delete per row.
        for (role in userRoleDao.queryForAll()) {
            userRoleDao.delete(role)
        }
    }
}
