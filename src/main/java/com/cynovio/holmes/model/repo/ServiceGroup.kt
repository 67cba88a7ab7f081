/*
 * Maps a service group to the serviceGroup table, keyed by a string id that must be set before
 * saving because it is not generated; equality and hashing use that id alone.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "serviceGroup")
class ServiceGroup {
    @DatabaseField
    var createdDate: Date? = null
    @DatabaseField
    var modifiedDate: Date? = null
    
    @DatabaseField(id = true)
    var id: String? = null
    
    @DatabaseField
    var tenantId: String? = null
    
    @DatabaseField
    var name: String? = null
    
    @DatabaseField
    var sequence: Int = 0
        private set
    
    @DatabaseField
    var taskNumberPrefix: String? = null
    
    @DatabaseField
    var foregroundColor: String? = null
    
    @DatabaseField
    var backgroundColor: String? = null
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as ServiceGroup
        
        return id == that.id
    }
    
    override fun hashCode(): Int {
        // Throws NullPointerException if id is null, so a group must have its id before it goes
        // into a hash set or map.
        return id!!.hashCode()
    }
    
    /**
     * Renders only the name, for example ServiceGroup{name='Plumbing'}.
     */
    override fun toString(): String {
        return "ServiceGroup{" +
            "name='" + name + '\''.toString() +
            '}'.toString()
    }
    
}
