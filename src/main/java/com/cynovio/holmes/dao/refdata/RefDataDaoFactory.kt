package com.cynovio.holmes.dao.refdata

/**
 * Single source for the four reference-data DAOs.
 */
interface RefDataDaoFactory {
    fun getRefDataTableDao(): RefDataTableDao

    fun getRefDataColumnDao(): RefDataColumnDao

    fun getRefDataValueDao(): RefDataValueDao

    fun getDataLogDao(): DataLogDao
}
