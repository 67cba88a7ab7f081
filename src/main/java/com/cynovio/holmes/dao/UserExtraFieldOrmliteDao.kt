/*
 * Implements UserExtraFieldDao on an ORMLite Dao: findAll returns every row, and save writes a
 * list inside one batch call.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.UserExtraField
import com.j256.ormlite.dao.Dao

class UserExtraFieldOrmliteDao constructor(
        private val userExtraFieldDao: Dao<UserExtraField, String>
) : UserExtraFieldDao {
    override fun findAll(): List<UserExtraField> = userExtraFieldDao.queryForAll()

    override fun save(src: List<UserExtraField>) {
        // objectToString runs on each item before createOrUpdate, which inserts or updates by id;
        // callBatchTasks groups the writes.
        userExtraFieldDao.callBatchTasks { src.forEach { userExtraFieldDao.createOrUpdate(it.apply { objectToString() }) } }
    }
}
