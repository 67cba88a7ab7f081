/*
 * Holds a nullable error message and its detail, both unset by default.
 */
package com.cynovio.holmes.data.source.remote.model

class ErrorResponseViewModel {
    var message: String? = null
    var messageDetail: String? = null
}
