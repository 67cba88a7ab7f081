/*
 * Wraps a tenant's URL and key together with an array of webhook responses, and exposes only the
 * first response's credentials and success flag. Password, user name and success status are read
 * through getters. These fall back to null or false when the array is null or empty, so callers
 * never index into it themselves.
 */
package com.cynovio.mpower.data.api.model.ireport

class AuthTenantModel {

    val tenantUrl: String? = null
    val tenantKey: String? = null
    private var tenantWebHookResponse: Array<WebHookResponse>? = null

    /**
     * Reads element 0 only; any later entries in the array are ignored.
     */
    private val credentials: AuthCredentials?
        get() = if (tenantWebHookResponse != null && tenantWebHookResponse!!.isNotEmpty()) tenantWebHookResponse!![0].result else null

    inner class AuthCredentials {
        val password: String? = null

        val userName: String? = null
    }


    inner class WebHookResponse {
        private val name: String? = null

        val result: AuthCredentials? = null

        val isSuccessStatusCode: Boolean = false
    }

    val password: String?
        get() {
            val credentials= credentials
            return credentials?.password
        }

    val username: String?
        get() {
            val credentials= credentials
            return credentials?.userName
        }

    val isSuccessStatusCode: Boolean
        get() {
            var value=false
            if(tenantWebHookResponse != null && tenantWebHookResponse!!.isNotEmpty()) {
                value= tenantWebHookResponse!![0].isSuccessStatusCode
            }
            return value
        }

}
