/*
 * Password change body holding the new and old passwords, plus an encrypted flag serialized as
 * "encrypted".
 */
package com.cynovio.holmes.model

import com.google.gson.annotations.SerializedName

data class PasswordModel(var newPassword: String, var oldPassword: String) {

    @SerializedName("encrypted")
    var isEncrypted: Boolean = false

}
