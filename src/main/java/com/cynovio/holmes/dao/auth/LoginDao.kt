/*
 * Declares login-record storage: save one, or find one by username; both may throw SQLException.
 */
package com.cynovio.holmes.dao.auth

import com.cynovio.holmes.model.repo.auth.LoginInfoModel

import java.sql.SQLException

interface LoginDao {
    @Throws(SQLException::class)
    fun save(loginInfo: LoginInfoModel)
    @Throws(SQLException::class)
    fun findByUsername(username: String): LoginInfoModel?
}
