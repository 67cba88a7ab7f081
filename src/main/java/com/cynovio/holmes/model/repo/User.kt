/*
 * Maps the user table through ORMLite, fixing the column names and Gson keys of the boolean flags
 * whose Kotlin properties have an is prefix. Extra fields and roles are eager foreign collections,
 * filled when a user row is loaded. toString builds a display name from the name fields.
 */
package com.cynovio.holmes.model.repo

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "user")
class User {
    @DatabaseField
    var companyCode: String? = null

    @DatabaseField(id = true)
    var id: String? = null
    @DatabaseField
    var emailAddress: String? = null
    @DatabaseField
    var firstName: String? = null
    @DatabaseField
    var lastName: String? = null
    @DatabaseField
    var lastLogin: Date? = null
    @DatabaseField
    var lastModified: Date? = null
    @DatabaseField
    var mobile: String? = null
    @DatabaseField
    var userName: String? = null
    @DatabaseField
    var defaultRoleId: String? = null
    @DatabaseField
    var address: String? = null
    @DatabaseField(columnName = "mapEnabled")
    @SerializedName("mapEnabled")
    var isMapEnabled: Boolean = false
    @DatabaseField
    var latitude: Double = 0.toDouble()
    @DatabaseField
    var longitude: Double = 0.toDouble()
    @DatabaseField(columnName = "changePassword")
    @SerializedName("changePassword")
    var isChangePassword: Boolean = false
    @DatabaseField(columnName = "lockedOut")
    @SerializedName("lockedOut")
    var isLockedOut: Boolean = false
    @DatabaseField
    var failedPasswordAttemptCount: Int = 0
    @DatabaseField
    var dateCreated: Date? = null
    @DatabaseField
    var tenantId: String? = null

    /**
     * eager loads these child rows together with the user. foreignFieldName points to the user
     * field on UserExtraField, which links each row back through its userId column.
     */
    @ForeignCollectionField(foreignFieldName = "user", eager = true)
    var extraFields: Collection<UserExtraField>? = null

    @ForeignCollectionField(foreignFieldName = "user", eager = true)
    var roles: Collection<UserRole>? = null

    override fun toString(): String {
        // Worked cases: with both names null the result is Object's default text; with firstName
        // System it is just System; with firstName Ann and a null lastName it is Ann null, because
        // a null joins as the text null.
        return if (firstName == null && lastName == null) {
            super.toString()
        } else {
            if (firstName != null && firstName == "System") {
                firstName!!
            } else firstName + " " + lastName

        }
    }
}
