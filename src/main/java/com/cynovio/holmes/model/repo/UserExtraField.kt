/*
 * Maps one extra attribute of a user in userExtraField, linked to its User through the userId
 * column. The configuration object is kept as JSON in configurationString: the getter parses that
 * text when nothing was assigned, and objectToString writes an assigned object into the still-null
 * string before a save.
 */
package com.cynovio.holmes.model.repo

import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.model.ExtraFieldType
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "userExtraField")
class UserExtraField {
    @DatabaseField
    var isSystem: Boolean = false
    @DatabaseField
    var readableBy: String? = null

    @DatabaseField(id = true)
    var id: String? = null

    @Transient
    @DatabaseField(columnName = "userId", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    var user: User? = null

    @DatabaseField
    var refDataValueId: String? = null

    @DatabaseField
    var name: String? = null

    @DatabaseField
    var sequence: Int = 0

    @DatabaseField
    var value: String? = null

    @DatabaseField
    var extraFieldType: ExtraFieldType? = null

    @DatabaseField
    @SerializedName("mandatory")
    var isMandatory: Boolean = false

    @Transient
    @DatabaseField
    var configurationString: String? = null

    var configuration: UserExtraFieldConfig? = null
        get() {
            // Nothing is cached here, so each read parses configurationString again unless an
            // object was assigned.
            if (field == null && configurationString != null) {
                return GsonUtil.fromJson(configurationString, UserExtraFieldConfig::class.java)
            }
            return field
        }

    fun objectToString() {
        if (configurationString == null && configuration != null) {
            configurationString = GsonUtil.toJson(configuration, UserExtraFieldConfig::class.java)
        }
    }
}
