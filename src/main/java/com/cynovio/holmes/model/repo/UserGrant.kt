/*
 * Maps a userGrant row that ties a securable name to a UserRole, which ORMLite loads in full
 * through the roleId column. toString prints only the securable.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "userGrant")
class UserGrant {
    @DatabaseField(id = true)
    var id: String? = null

    @DatabaseField(columnName = "roleId", foreign = true, foreignAutoRefresh = true)
    var role: UserRole? = null

    @DatabaseField
    var securable: String? = null

    override fun toString(): String {
        return "UserGrant{" +
                "securable='" + securable + '\'' +
                '}'
    }
}
