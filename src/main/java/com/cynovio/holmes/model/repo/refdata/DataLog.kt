/*
 * Records, per entity type, the last version number held locally.
 */
package com.cynovio.holmes.model.repo.refdata

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * Every parameter has a default, so Kotlin also generates the no-argument constructor ORMLite
 * needs.
 */
@DatabaseTable(tableName = "dataLog")
class DataLog(
        @DatabaseField(id = true)
        var entityType: Int? = null,
        @DatabaseField
        var lastVersion: Int? = null
)
