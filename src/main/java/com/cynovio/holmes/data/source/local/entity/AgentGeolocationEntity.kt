/*
 * ORMLite table row for one captured agent location; address and geolocationTasks hold JSON text
 * that UsersLocalDataSource parses into models.
 */
package com.cynovio.holmes.data.source.local.entity

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import java.util.Date

@DatabaseTable(tableName = "agentGeolocation")
class AgentGeolocationEntity {
    @DatabaseField
    var agentId: String? = null
    /**
     * Assigned by the database on insert and used as the key for deletion; it stays 0 until then.
     */
    @DatabaseField(generatedId = true)
    var agentGeolocationId: Int = 0
    @DatabaseField
    var trigger: String? = null
    @DatabaseField
    var address: String? = null
    /**
     * Stored as epoch milliseconds in a numeric column.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    var capturedLocationDateTime: Date? = null
    @DatabaseField
    var geolocationTasks: String? = null
}
