/*
 * Groups the four reference-data DAOs so that callers get all of them from one provider.
 */
package com.cynovio.holmes.dao.refdata

interface RefDataDaoFactory {
    val refDataTableDao: RefDataTableDao

    val refDataColumnDao: RefDataColumnDao

    val refDataValueDao: RefDataValueDao

    val dataLogDao: DataLogDao
}
