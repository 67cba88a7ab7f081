/*
 * Declares how callers obtain an ORMLite Dao for any entity class.
 */
package com.cynovio.holmes.dao

import com.j256.ormlite.dao.Dao

import java.sql.SQLException

interface SqliteOpenHelper {
    @Throws(SQLException::class)
    fun <T> getDaoFor(clazz: Class<T>): Dao<T, *>
}
