package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.UserDao
import com.cynovio.holmes.dao.UserExtraFieldDao
import com.cynovio.holmes.dao.UserRoleDao
import com.cynovio.holmes.model.repo.User
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

/**
 * Implementation of UserDao with OrmLite.
 *
 *
 * @param userDao Dao of the entity User.
 */
class UserOrmLiteDao(
        private val userDao: Dao<User, String>,
        private val userRoleDao: UserRoleDao,
        private val userExtraFieldDao: UserExtraFieldDao
) : UserDao {

    /** @inherit */
    @Throws(SQLException::class)
    override fun findAll(): List<User> {
        return userDao.queryForAll()
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun findByUserName(userName: String): User? {
        return userDao.queryBuilder().where().eq("userName", userName).queryForFirst()
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun findByEmail(email: String): User? {
        return userDao.queryBuilder().where().eq("emailAddress", email).queryForFirst()
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun find(id: String): User? {
        return userDao.queryForId(id)
    }

    /** @inherit */
    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(id: String): User {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun save(src: User) {
        // delete all userRoles
        userRoleDao.deleteAll()

        // insert user
        userDao.createOrUpdate(src)

        // insert userRols
        src.roles?.forEach { it.user = src }
        // Roles are removed before this point, so the user's roles replace every stored role (the
        // database holds one agent's data). Null roles leave none stored.
        src.roles?.let { userRoleDao.save(ArrayList(it)) }

        // insert userExtraFields
        src.extraFields?.forEach { it.user = src }
        // Extra fields are optional; when they are null, nothing is saved and the existing extra
        // fields are left in place.
        src.extraFields?.let { userExtraFieldDao.save(ArrayList(it)) }
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun save(src: List<User>) : Unit {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun create(src: User) {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun delete(src: User): Int {
        throw NotImplementedException("Method not yet implemented")
    }

    /** @inherit */
    @Throws(SQLException::class)
    override fun delete() {
        // With no where clause, this removes every user row.
        userDao.deleteBuilder().delete()
    }
}
