/*
 * Request body with a device id and user name for a registration check, plus client credentials
 * set on the base class.
 */
package com.cynovio.mpower.data.api.model

import com.cynovio.holmes.model.AuthModelBase

import com.google.gson.annotations.SerializedName

class RegistrationCheckRequest(
        val deviceId: String?,
        @SerializedName("userKey")
        val userName: String?,
        clientId: String?,
        clientSecret: String?
) : AuthModelBase() {

    init {
        this.clientId = clientId
        this.clientSecret = clientSecret
    }
}
