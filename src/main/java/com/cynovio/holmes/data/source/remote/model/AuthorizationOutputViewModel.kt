/*
 * Holds an error code and description, each defaulting to empty.
 */
package com.cynovio.holmes.data.source.remote.model

class AuthorizationOutputViewModel {
    var errorCode: String = ""
    var errorDescription: String = ""
}
