package com.cynovio.holmes.dao

import com.j256.ormlite.dao.Dao

import java.sql.SQLException

interface SqliteOpenHelper {
    /**
     * May return null instead of a DAO; the caller picks the DAO type T.
     */
    @Throws(SQLException::class)
    fun <T: Dao<U, *>, U : Any> getDaoFor(clazz: Class<U>): T?
}
