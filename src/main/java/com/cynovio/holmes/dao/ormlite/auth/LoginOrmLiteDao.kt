/*
 * Wraps an ORMLite DAO for LoginInfoModel, keyed by String, with lookup by username and an
 * insert-or-update save.
 */
package com.cynovio.holmes.dao.ormlite.auth

import com.cynovio.holmes.dao.auth.LoginDao
import com.cynovio.holmes.model.repo.auth.LoginInfoModel
import com.j256.ormlite.dao.Dao

class LoginOrmLiteDao(private val dao: Dao<LoginInfoModel, String>) : LoginDao {
    override fun findByUsername(username: String): LoginInfoModel? {
        val queryBuilder = dao.queryBuilder()
        queryBuilder.where().eq("username", username)
        return dao.queryForFirst(queryBuilder.prepare())
    }

    override fun save(model: LoginInfoModel) {
        // A null username skips the lookup, so the model is always created. Otherwise an existing
        // row keeps its other fields and only takes the new password before the update.
        val found = model.username?.let { findByUsername(it) }

        if (found == null) {
            dao.create(model)
        } else {
            found.password = model.password
            dao.update(found)
        }
    }
}
