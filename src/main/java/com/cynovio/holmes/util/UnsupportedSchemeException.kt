package com.cynovio.holmes.util

/**
 * Exception class to be thrown when an unsupported scheme is encountered.
 */
class UnsupportedSchemeException : Exception {

    constructor() : super()

    constructor(message: String) : super(message)

    constructor(message: String, cause: Throwable) : super(message, cause)

    constructor(cause: Throwable) : super(cause)

    /**
     * enableSuppression and writableStackTrace pass straight to Exception, controlling suppressed
     * exceptions and stack trace capture.
     */
    constructor(message: String, cause: Throwable, enableSuppression: Boolean, writableStackTrace: Boolean)
            : super(message, cause, enableSuppression, writableStackTrace)
}
