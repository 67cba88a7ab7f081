package com.cynovio.holmes.dao.auth

/**
 * Supplies the login DAO; call close() when finished to release its resources.
 */
interface AuthDaoFactory{
    val loginDao: LoginDao
    fun close()

}
