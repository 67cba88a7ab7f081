/*
 * Returns every stored user extra field from UserExtraFieldDao through the callback, passing DAO
 * exceptions to onFailure.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.UserExtraFieldDao
import com.cynovio.holmes.data.source.UserExtraFieldDataSource
import com.cynovio.holmes.model.repo.UserExtraField

/**
 * Concrete implementation of a data source as a db.
 */

class UserExtraFieldLocalDataSource(
        private val userExtraFieldDao: UserExtraFieldDao
) : UserExtraFieldDataSource {

    /**
     * The DAO list is handed on without filtering or mapping.
     */
    override fun find(callback: LoadDataCallback<List<UserExtraField>>) {
        try {
            callback.onSuccess(userExtraFieldDao.findAll())
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }
}
