/*
 * Pairs a user key id with its masked value.
 */
package com.cynovio.mpower.data.api.model

class UserKey {
    var maskedValue: String? = null
    var id: String? = null
}
