/*
 * Stores one cell of reference data, tied to a row, a column and an optional parent row and value.
 * Identity depends on the id alone, so sets and maps treat values that share an id as one entry.
 */
package com.cynovio.holmes.model.repo.refdata

import com.cynovio.holmes.model.RefDataValueParentLink
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "refDataValue")
class RefDataValue {
    @DatabaseField(id = true)
    var id: String? = null

    @DatabaseField
    var rowId: String? = null
        private set

    @DatabaseField
    var value: String? = null

    @DatabaseField
    var tenantId: String? = null

    /**
     * Private with no accessor, so only ORMLite sets and reads it.
     */
    @DatabaseField
    private var columnId: String? = null

    @Transient
    @DatabaseField
    var parentRowId: String? = null
    @Transient
    @DatabaseField
    var parentValueId: String? = null

    /**
     * Not annotated, so ORMLite never stores it.
     */
    var parentLink: RefDataValueParentLink? = null

    /**
     * Only objects of exactly this class are compared, and only by id: two values with id "a" are
     * equal even when their value text differs, and two with null ids are also equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || RefDataValue::class.java != other.javaClass) return false
        val taskRefData = other as RefDataValue
        return if (id != null) id == taskRefData.id else taskRefData.id == null
    }

    /**
     * Matches equals: a null id hashes to 0, and otherwise the id's own hash is used.
     */
    override fun hashCode(): Int {
        return if (id != null) id!!.hashCode() else 0
    }
}
