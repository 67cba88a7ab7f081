/*
 * Mutable holder for an auth error message and its detail text.
 */
package com.cynovio.mpower.data.api.web

class AuthErrorMessage {
    var message: String? = null
    var messageDetail:String? = null
}
