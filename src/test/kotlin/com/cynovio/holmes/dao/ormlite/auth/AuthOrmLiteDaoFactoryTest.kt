/*
 * Checks that the login DAO keys login info by username. Saving the same username twice leaves one
 * record whose password is from the latest save but whose dbPrefix is from the first save. An
 * unknown username yields null.
 */
package com.cynovio.holmes.dao.ormlite.auth

import com.cynovio.holmes.model.repo.auth.LoginInfoModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthOrmLiteDaoFactoryTest {

    @Test
    fun loginInfoIsStoredAndASecondSaveOnlyReplacesThePassword() {
        val loginDao = AuthOrmLiteDaoFactory.getInstance(RuntimeEnvironment.getApplication()).loginDao!!
        loginDao.save(LoginInfoModel().apply { username = "agent"; password = "pw1"; dbPrefix = "agent-1" })
        // Same username with a new password and a different prefix; only the password is taken
        // over.
        loginDao.save(LoginInfoModel().apply { username = "agent"; password = "pw2"; dbPrefix = "other" })

        val found = loginDao.findByUsername("agent")!!
        assertEquals("pw2", found.password)
        assertEquals("agent-1", found.dbPrefix)
        assertNull(loginDao.findByUsername("nobody"))
    }
}
