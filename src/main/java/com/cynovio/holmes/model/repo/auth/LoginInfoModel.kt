/*
 * Stores one saved login per username, holding the password, the database prefix and the device
 * identifier together.
 */
package com.cynovio.holmes.model.repo.auth

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "LoginInfo")
class LoginInfoModel() {
    /**
     * Sets all four fields in one step; the empty primary constructor is what ORMLite uses to
     * build rows it reads.
     */
    constructor(username: String, password: String, dbPrefix: String, deviceIdentifier: String) : this() {
        this.username = username
        this.password = password
        this.dbPrefix = dbPrefix
        this.deviceIdentifier = deviceIdentifier
    }

    /**
     * The username is the primary key, so saving a second login with the same username targets the
     * existing row.
     */
    @DatabaseField(id = true, columnName = "username")
    var username: String? = null
    @DatabaseField
    var password: String? = null
    @DatabaseField
    var dbPrefix: String? = null
    @DatabaseField
    var deviceIdentifier: String? = null
}
