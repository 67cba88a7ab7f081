/*
 * Checks a user's credentials against the login record saved after an earlier successful login,
 * and saves such records. The EncryptAuthentication bit in the session's app compat flags selects
 * the storage form. When the bit is set, the password is kept in AESCryptor.encryptSimple form.
 * When it is clear, the password is kept reversibly with DESCryptor, keyed by the base URL. Both
 * methods read that bit, so it must match between saving and checking. A successful offline login
 * sets agentId, which makes the user DAO reachable.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.security.AESCryptor
import com.cynovio.holmes.commons.security.DESCryptor
import com.cynovio.holmes.commons.security.HolmesCryptor
import com.cynovio.holmes.dao.UserDao
import com.cynovio.holmes.dao.auth.LoginDao
import com.cynovio.holmes.dao.ormlite.auth.AuthOrmLiteDaoFactory
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.repo.User
import com.cynovio.holmes.model.repo.auth.LoginInfoModel
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags

/**
 * Service class to handle loginOffline and saving login information to the login database.
 */
class LoginService : HolmesService() {
    private var loginDao: LoginDao? = null
    private var userDao: UserDao? = null
    private var cryptor: HolmesCryptor? = null
    private val TAG: String = LoginService::class.java.name
    private val aesCryptor = AESCryptor()

    /**
     * The DES cryptor is created on first use and reused for the life of this service instance.
     */
    private fun getCryptor(): HolmesCryptor {
        if (null == cryptor) {
            cryptor = DESCryptor()
        }
        return cryptor!!
    }

    private fun getLoginDao(): LoginDao {
        if (null == loginDao) {
            loginDao = AuthOrmLiteDaoFactory.getInstance(LocationAwareApplication.getContext()).loginDao
        }
        return loginDao!!
    }

    private fun getUserDao(): UserDao {
        if (null == userDao) {
            // The DAO is cached on first use. It must first be reached after agentId is set,
            // because otherwise daoFactory is null and the !! below throws.
            userDao = daoFactory?.getUserDao()
        }
        return userDao!!
    }

    fun loginOffline(loginModel: LoginModel): User? {

        try {
            val loginInfo: LoginInfoModel? = loginModel.userName?.let { getLoginDao().findByUsername(it) }

            if (loginInfo != null) {
                // A nonzero bitwise AND means the EncryptAuthentication bit is set, whatever the
                // other flag bits hold.
                val isEncrypted = (sessionPreferences.appCompatFlags and
                        AppCompatFlags.EncryptAuthentication.flag) != 0
                val isValidLogin: Boolean = if (isEncrypted) {
                    // In encrypted mode the entered password is transformed and compared with the
                    // stored value. Otherwise the stored value is decrypted and compared with the
                    // entered plain text.
                    aesCryptor.encryptSimple(loginModel.password) == loginInfo.password
                } else {
                    loginModel.password == getCryptor().decrypt(sessionPreferences.baseUrl, loginInfo.password)
                }

                if (isValidLogin) {
                    // agentId is set before getUserDao so that daoFactory resolves to this user's
                    // database.
                    sessionPreferences.agentId = loginInfo.dbPrefix

                    if (isEncrypted) {
                        // The caller's login model now holds the encrypted password in place of
                        // the entered one.
                        loginModel.password = aesCryptor.encryptSimple(loginModel.password)
                    }

                    // The entered name is tried as a user name and then as an email address, and a
                    // user name match wins.
                    var user: User? = loginModel.userName?.let { getUserDao().findByUserName(it) }
                    var userWithEmail: User? = loginModel.userName?.let { getUserDao().findByEmail(it) }

                    if (user != null) return user
                    if (userWithEmail != null) return userWithEmail
                }
            }
            // Null covers three cases: no stored record, a wrong password, or no matching user.
            return null
        } catch (e: Exception) {
            // Any failure, including a missing DAO, is logged and reported as a failed login.
            Logger.e(TAG, "Error occurred while logging in offline mode.", e)
            return null
        }
    }

    fun saveSuccessfulLoginInfo(username: String, password: String, dbPrefix: String) {
        try {
            // In encrypted mode the password is stored exactly as given, so it must already be in
            // encryptSimple form to match a later offline login.
            var encryptedPassword: String? = password
            val isEncrypted = (sessionPreferences.appCompatFlags and
                    AppCompatFlags.EncryptAuthentication.flag) != 0

            if (!isEncrypted) {
                encryptedPassword = getCryptor().encrypt(sessionPreferences.baseUrl, encryptedPassword)
            }

            // Throwing here skips the save, and the catch below only logs it.
            if (null == encryptedPassword || null == sessionPreferences.deviceUniqueIdentifier)
                throw Exception("DB password was not generated or device unique identifier was not identified")

            // The record's user name comes from sessionPreferences.lastUserName, which is empty if
            // unset.
            getLoginDao().save(
                LoginInfoModel(
                    sessionPreferences.lastUserName ?: "",
                    encryptedPassword,
                    dbPrefix,
                    sessionPreferences.deviceUniqueIdentifier ?: ""
                )
            )
        } catch (e: Exception) {
            Logger.e(TAG, "Error saving last successful login info.", e)
        }
    }

}
