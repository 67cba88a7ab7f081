/*
 * Holds one shared factory; each read of requestHandler creates a new ManualLoginRequestHandler.
 */
package com.cynovio.holmes.api.request

class RequestHandlerFactory private constructor() {

    companion object {

        val instance = RequestHandlerFactory()
    }

    val requestHandler: OkHttpRequestHandler
        get() = ManualLoginRequestHandler()
}
