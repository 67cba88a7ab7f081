/*
 * Maps a templateInfo row holding a template's id, title, description and last-modified text. The
 * setters are private, so values arrive through field reflection such as ORMLite's.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "templateInfo")
class TemplateInfo {

    @DatabaseField(id = true)
    var id: String? = null
        private set

    @DatabaseField
    var title: String? = null
        private set

    @DatabaseField
    var description: String? = null
        private set

    @DatabaseField
    var lastModifiedDate: String? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equality rests on id alone and requires exactly the same class; two instances whose ids
        // are both null count as equal.
        if (other == null || this::class.java != other::class.java) return false
        val that = other as TemplateInfo?
        return id == that!!.id

    }

    override fun hashCode(): Int {
        // Requires a non-null id, because the !! throws on null.
        return id!!.hashCode()
    }
}
