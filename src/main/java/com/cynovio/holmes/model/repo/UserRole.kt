/*
 * Maps a role row to its user and grants, so loading a role also loads the user it references and
 * every grant that points back to it.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "userRole")
class UserRole {
    @DatabaseField(id = true)
    var id: String? = null

    /**
     * Transient at the JVM level, so serializers that honor that modifier skip it, while ORMLite
     * still stores the user's id in userId.
     */
    @Transient
    @DatabaseField(columnName = "userId", foreign = true, foreignAutoRefresh = true)
    var user: User? = null

    /**
     * Eager, so ORMLite fills this when the role is read, with the grants whose role field holds
     * this role's id.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "role")
    var grants: MutableCollection<UserGrant>? = null
}
