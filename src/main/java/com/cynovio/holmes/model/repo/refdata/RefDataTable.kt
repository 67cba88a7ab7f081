/*
 * Defines a reference data table whose columns ORMLite loads along with the table itself.
 */
package com.cynovio.holmes.model.repo.refdata

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "refDataTable")
class RefDataTable {
    @DatabaseField(id = true)
    var id: String? = null
    @DatabaseField
    var name: String? = null
    @DatabaseField
    var description: String? = null
    @DatabaseField
    var tenantId: String? = null
    @DatabaseField
    var keyColumnId: String? = null

    /**
     * Eager, so every RefDataColumn whose refDataTable field holds this table's id is loaded with
     * the table.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "refDataTable")
    var columns: MutableCollection<RefDataColumn>? = null
        /**
         * The private setter leaves filling this to ORMLite; callers read the collection and
         * cannot replace it.
         */
        private set
}
