/*
 * Contract for building the schema on first creation and migrating it between version numbers;
 * both steps may throw DatabaseException.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.commons.data.source.local.DatabaseException
import com.j256.ormlite.support.ConnectionSource

interface DatabaseUpgradeHelper {
    fun getVersion(): Int

    @Throws(DatabaseException::class)
    fun create(connectionSource: ConnectionSource)

    @Throws(DatabaseException::class)
    fun upgrade(connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int)
}
