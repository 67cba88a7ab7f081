/*
 * Kept apart from DaoFactory, so login data is reached and released without it.
 */
package com.cynovio.holmes.dao.auth;

/**
 * Supplies the login DAO; call close() when finished to release its resources.
 */
public interface AuthDaoFactory {
    LoginDao getLoginDao();

    void close();
}
