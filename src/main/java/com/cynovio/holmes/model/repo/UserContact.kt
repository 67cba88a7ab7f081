/*
 * Maps a userContact row with a name, an email and an online flag. toString shows the full name,
 * or Object's default text when the name is null.
 */
package com.cynovio.holmes.model.repo

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "userContact")
class UserContact {

    @DatabaseField(id = true)
    var id: String? = null

    @DatabaseField
    var fullName: String? = null
        private set

    @DatabaseField
    var emailAddress: String? = null
        private set

    @DatabaseField(columnName = "online")
    @SerializedName("online")
    var isOnline: Boolean = false

    override fun toString(): String {
        return if (fullName == null) {
            super.toString()
        } else fullName!!
    }


}
