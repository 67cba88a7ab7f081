/*
 * Carries an authentication result: the user, client and sender ids, and two password-change
 * flags. The nested UserExtraField is an OrmLite table row linked to a User.
 */
package com.cynovio.holmes.api.model

import com.cynovio.holmes.model.ExtraFieldType
import com.cynovio.holmes.model.repo.User
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

class AuthenticateModel {

    /**
     * The JSON names differ from the property names, so these annotations let Gson map the two
     * flags.
     */
    @SerializedName("changePassword")
    var isChangePassword = false

    @SerializedName("canSkipChangePassword")
    var isShowSkipButton = false
    var user: User? = null
    var clientId: String? = null
    var senderId: String? = null

    @DatabaseTable(tableName = "userExtraField")
    class UserExtraField {
        @DatabaseField(id = true)
        var id: String? = null

        @DatabaseField
        var name: String? = null

        @DatabaseField
        var value: String? = null

        @DatabaseField
        var isMandatory = false

        @DatabaseField
        var sequence = 0

        /**
         * Transient keeps Gson from serializing this back-reference, while OrmLite stores it as
         * the userId column and creates and refreshes the linked User.
         */
        @Transient
        @DatabaseField(columnName = "userId", foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
        var user: User? = null

        @DatabaseField
        var extraFieldType: ExtraFieldType? = null
    }
}
