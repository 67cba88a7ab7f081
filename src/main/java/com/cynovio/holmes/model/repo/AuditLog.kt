/*
 * Maps the auditLog table with just a generated integer key and no other columns.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * A table of older versions; only named so that an upgrade can drop it.
 */
@DatabaseTable(tableName = "auditLog")
class AuditLog {
    @DatabaseField(generatedId = true)
    var id: Int = 0
}
