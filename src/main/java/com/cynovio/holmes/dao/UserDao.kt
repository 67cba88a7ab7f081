/*
 * Declares String-keyed data access for User records, with nullable lookups by user name and
 * email, plus delete.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.User

interface UserDao : DaoTemplate<User, String> {
    fun findByUserName(userName: String): User?
    fun findByEmail(email: String): User?
    fun delete()
}
