/*
 * An abstract base that gives subclasses a nullable client id and client secret.
 */
package com.cynovio.holmes.model

abstract class AuthModelBase {
    var clientId: String? = null
    var clientSecret: String? = null
}
