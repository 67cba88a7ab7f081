/*
 * Describes one column of a reference data table, and links back to its owning table so that
 * RefDataTable.columns can collect it.
 */
package com.cynovio.holmes.model.repo.refdata

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "refDataColumn")
class RefDataColumn {
    @DatabaseField(id = true)
    lateinit var id: String

    /**
     * Not auto-refreshed, so a queried column carries a table with only its id filled; the JVM
     * transient modifier keeps serializers that honor it from following the link.
     */
    @DatabaseField(columnName = "refDataTableId", foreign = true)
    @Transient
    var refDataTable: RefDataTable? = null

    /**
     * Gson reads and writes this as "required", and the database column has the same name.
     */
    @SerializedName("required")
    @DatabaseField(columnName = "required")
    var isRequired: Boolean = false
    @DatabaseField
    var description: String? = null

    @DatabaseField
    var type: Int = 0

    @DatabaseField
    var tableId: String? = null

    @DatabaseField
    var name: String? = null

    @DatabaseField
    var parentColumnId: String? = null

    @DatabaseField
    var isKey: Boolean = false

    @DatabaseField
    var tenantId: String? = null
}
