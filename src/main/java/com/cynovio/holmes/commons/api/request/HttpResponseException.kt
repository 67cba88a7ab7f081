/*
 * Carries an HTTP failure's status code, error code and message as an unchecked exception.
 */
package com.cynovio.holmes.commons.api.request

/**
 * msg also becomes the RuntimeException message, and statusCode defaults to 0.
 */
class HttpResponseException(val statusCode: Int = 0,
                            val errorCode: String? = null,
                            val msg: String? = null) : RuntimeException(msg)
