/*
 * Login request body holding the credentials, an optional tenant key and a mobile number. The
 * encrypted flag is serialized under the key "encrypted".
 */
package com.cynovio.holmes.model

import com.google.gson.annotations.SerializedName

class LoginModel(var userName: String?, var password: String?) {
    constructor(userName: String?, password: String?, tenantKey: String?) : this(userName, password) {
        this.tenantKey = tenantKey
    }

    @Transient
    var unEncryptedUserName: String? = null
    @Transient
    var unEncryptedPassword: String? = null

    /**
     * Runs after the primary constructor, so the transient fields keep the values first passed in
     * even if userName or password are reassigned later.
     */
    init {
        unEncryptedUserName = userName
        unEncryptedPassword = password
    }
    @SerializedName("encrypted")
    var isEncrypted: Boolean = false
    var tenantKey: String? = null
    var mobileNumber: String? = null


}
