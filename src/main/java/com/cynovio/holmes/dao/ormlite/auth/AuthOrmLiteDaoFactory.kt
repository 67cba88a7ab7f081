/*
 * Hands out a shared AuthDaoFactory that owns one AuthDBHelper and lazily builds a LoginOrmLiteDao
 * on top of it. getInstance reuses the stored instance until close clears it or its helper reports
 * itself closed; in either case it builds a fresh instance with a new helper. close shuts the
 * helper and forgets both the instance and the cached DAO, so later callers must go back through
 * getInstance.
 */
package com.cynovio.holmes.dao.ormlite.auth

import android.content.Context
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.auth.AuthDaoFactory
import com.cynovio.holmes.dao.auth.LoginDao
import com.cynovio.holmes.model.repo.auth.LoginInfoModel
import com.j256.ormlite.dao.Dao
import java.sql.SQLException

class AuthOrmLiteDaoFactory private constructor(context: Context) : AuthDaoFactory {
    private var loginDao: LoginDao? = null

    private var authDBHelper: AuthDBHelper? = null

    init {
        authDBHelper = AuthDBHelper.newInstance(context)
    }

    private fun resetDao() {
        loginDao = null
    }

    override fun close() {
        authDBHelper?.close()
        authDBHelper = null
        INSTANCE = null
        resetDao()
    }

    override fun getLoginDao(): LoginDao? {
        if (loginDao == null)
            try {
                // If the helper is null after close, loginDao stays null and null is returned. A
                // SQLException is logged and also yields null, and the next call tries again.
                val dao = authDBHelper?.getDao<Dao<LoginInfoModel, String>, LoginInfoModel>(LoginInfoModel::class.java)
                loginDao = if (dao != null) LoginOrmLiteDao(dao) else null
            } catch (e: SQLException) {
                Logger.e(TAG, "Error occurred while creating loginInfoDao", e)
            }

        return loginDao
    }

    companion object {
        private val TAG = AuthOrmLiteDaoFactory::class.java.name

        private var INSTANCE: AuthOrmLiteDaoFactory? = null

        fun getInstance(context: Context): AuthDaoFactory {
            // isOpen == false holds only when a helper exists and is closed. A null helper gives
            // null rather than false, so in that case the old instance is kept.
            if (INSTANCE == null || INSTANCE?.authDBHelper?.isOpen == false) {
                INSTANCE = AuthOrmLiteDaoFactory(context)
            }
            return INSTANCE!!
        }
    }
}
