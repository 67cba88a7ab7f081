/*
 * ORMLite row of an agent keyed by a string id that the caller sets, since it is not generated.
 * The other columns are nullable text.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "agent")
class Agent {
    @DatabaseField(id = true)
    var id: String? = null
    @DatabaseField
    var registrationId: String? = null
    @DatabaseField
    var firstName: String? = null
    @DatabaseField
    var lastName: String? = null
    @DatabaseField
    var tenantId: String? = null
}
