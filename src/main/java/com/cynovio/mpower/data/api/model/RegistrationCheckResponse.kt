/*
 * Read-only tenant URL, key and name returned by a registration check.
 */
package com.cynovio.mpower.data.api.model

class RegistrationCheckResponse {
    val tenantUrl: String? = null
    val tenantKey: String? = null
    val tenantName: String? = null
}
