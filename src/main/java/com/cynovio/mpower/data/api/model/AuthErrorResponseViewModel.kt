/*
 * Read-only holder for an auth error message and its detail, both defaulting to null.
 */
package com.cynovio.mpower.data.api.model

class AuthErrorResponseViewModel {

    val messageDetail: String? = null

    val message: String? = null

}
